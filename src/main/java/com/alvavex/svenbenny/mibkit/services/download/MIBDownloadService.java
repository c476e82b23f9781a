package com.alvavex.svenbenny.mibkit.services.download;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.utils.Logger;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Downloads issues into their folders and reports to its listeners. A client binds, takes the
 * service from the LocalBinder, adds its IssueListener and calls downloadIssue(url, folder); the
 * listener hears each issue's progress, errors, extraction and completion, with its URL, on the
 * main thread (downloads resumed after a restart included).
 *
 * On the server an issue URL is its archive, e.g. http://host/issues/1001.mib. The URL without
 * ".mib" is the issue's folder (http://host/issues/1001/): it holds the listing directory.json,
 * issue.xml and every listed file under its path in the issue folder.
 */
public class MIBDownloadService extends Service
{
    /**
     * The SharedPreferences file holding the "tasks" JSON array that onCreate resumes.
     */
    private static final String PREFS = "MIBDownloadService";

    interface DownloadCallback
    {
        void onComplete(String url);

        void onError(String url, int statusCode);

        /**
         * total is -1 when the server sends no length.
         */
        void onProgress(String url, long progress, long total);
    }

    /**
     * Hears the downloads on the main thread. An error ends the issue's download, except 5 when a
     * resumed issue changed size (the download goes on).
     */
    public interface IssueListener
    {
        void onIssueProgress(String url, long done, long total);

        void onIssueError(String url, int code);

        void onIssueExtracting(String url);

        void onIssueDownloaded(String url);
    }

    public class LocalBinder extends Binder
    {
        public MIBDownloadService getService()
        {
            return MIBDownloadService.this;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, IssueDownloadTask> tasks = new ConcurrentHashMap<>();
    private final List<IssueListener> listeners = new CopyOnWriteArrayList<>();
    DownloadThreadPool pool;
    volatile boolean downloading;
    private long savedAt;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The priority queue orders waiting jobs by DownloadJob.compareTo.
        pool = new DownloadThreadPool(this, 3, 3, 30, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());

        try
        {
            // A missing key reads as "[]", so a first start restores nothing.
            JSONArray saved = new JSONArray(getSharedPreferences(PREFS, MODE_PRIVATE).getString("tasks", "[]"));

            for (int i = 0; i < saved.length(); i++)
            {
                // Each restored task saves the list again through start; a bad entry ends the
                // loop, and tasks restored before it keep running.
                start(new IssueDownloadTask(this, saved.getJSONObject(i)));
            }
        }
        catch (JSONException e)
        {
            Logger.warn("MIBDownloadService", "Unable to restore downloads", e);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder();
    }

    @Override
    public void onDestroy()
    {
        // Saved before the tasks are cancelled and cleared, so downloads still running resume in
        // the next onCreate.
        saveTasks();

        for (IssueDownloadTask task : tasks.values())
        {
            task.cancelWithCode(true, 4);
        }

        tasks.clear();
        pool.shutdownNow();
        super.onDestroy();
    }

    /**
     * Downloads the issue at url into downloadDirectory, unless it is already on its way.
     */
    public void downloadIssue(String url, String downloadDirectory)
    {
        // Keyed by URL alone: a second request for the same issue, even with another folder, is
        // ignored while the first runs.
        if (!tasks.containsKey(url))
        {
            start(new IssueDownloadTask(this, url, getString(R.string.download_user_agent), downloadDirectory, 0));
        }
    }

    public void addListener(IssueListener listener)
    {
        listeners.add(listener);
    }

    public void removeListener(IssueListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Keeps the service started while the task runs.
     */
    private void start(IssueDownloadTask task)
    {
        // A started service outlives its unbound clients until stopIfIdle calls stopSelf.
        startService(new Intent(this, MIBDownloadService.class));
        // Put before saveTasks, so the new task is in the saved list.
        tasks.put(task.getUrl(), task);
        saveTasks();
        // The issue task runs on AsyncTask's shared pool, apart from this service's file pool.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void saveTasks()
    {
        JSONArray saved = new JSONArray();

        for (IssueDownloadTask task : tasks.values())
        {
            saved.put(task.toJson());
        }

        // Uptime, the clock onIssueProgress compares against.
        savedAt = SystemClock.uptimeMillis();
        // apply writes in the background, so frequent saves from progress do not block.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("tasks", saved.toString()).apply();
    }

    private interface Report
    {
        void to(IssueListener listener);
    }

    /**
     * Hands the report to the listeners on the main thread.
     */
    private void report(final Report report)
    {
        // Listeners are read when the post runs, so one added after report still hears it; the
        // copy-on-write list lets a listener add or remove listeners from inside a callback.
        handler.post(() -> {
            for (IssueListener listener : listeners)
            {
                report.to(listener);
            }
        });
    }

    void onIssueError(final String url, final int code)
    {
        report(listener -> listener.onIssueError(url, code));
    }

    /**
     * Also saves the tasks' progress, at most once a second, so a restart resumes from it.
     */
    void onIssueProgress(final String url, final long done, final long total)
    {
        // Throttle: progress 1.5 s after the last save saves again; progress 0.8 s after does not.
        if (SystemClock.uptimeMillis() - savedAt > 1000)
        {
            saveTasks();
        }

        report(listener -> listener.onIssueProgress(url, done, total));
    }

    void onIssueExtracting(final String url)
    {
        report(listener -> listener.onIssueExtracting(url));
    }

    void onIssueDownloaded(final String url)
    {
        report(listener -> listener.onIssueDownloaded(url));
    }

    void onIssueTaskFinished(String url)
    {
        // Only a URL still in tasks saves and may stop, so repeated calls for one URL act once.
        if (tasks.remove(url) != null)
        {
            saveTasks();
            stopIfIdle();
        }
    }

    boolean isDirectDownloadEnabled()
    {
        return getResources().getBoolean(R.bool.direct_download_enabled);
    }

    /**
     * The issue's folder on the server: the issue URL without ".mib", ending with a slash.
     */
    static String getFolderUrl(String url)
    {
        return url.replaceFirst("\\.mib$", "") + "/";
    }

    static HttpURLConnection open(String url, String userAgent) throws IOException
    {
        // The cast holds for http and https URLs.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        return connection;
    }

    boolean hasIssueDirectory(String url, String userAgent)
    {
        try
        {
            HttpURLConnection connection = open(getFolderUrl(url) + "directory.json", userAgent);
            // getResponseCode sends the request; any answer but 200, or an I/O failure, counts as
            // no listing.
            boolean found = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            connection.disconnect();
            return found;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    IssueDirectory getIssueDirectory(String url, String userAgent)
    {
        HttpURLConnection connection = null;

        try
        {
            connection = open(getFolderUrl(url) + "directory.json", userAgent);

            try (InputStream in = connection.getInputStream())
            {
                // The listing is read as UTF-8, whatever the server declares.
                return new IssueDirectory(new JSONObject(IOUtils.toString(in, "UTF-8")));
            }
        }
        catch (IOException | JSONException e)
        {
            Logger.warn("MIBDownloadService", "Unable to read the listing of " + url, e);
            // null covers both an unreachable listing and malformed JSON.
            return null;
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    static boolean hasFreeSpace(String path, long bytes)
    {
        // getUsableSpace returns 0 for a path that names no partition, so that fails any request
        // above 0 bytes.
        return new File(path).getUsableSpace() >= bytes;
    }

    static boolean hasIssueXml(String dir)
    {
        return new File(dir, "issue.xml").isFile();
    }

    /**
     * The paths of issue.xml's file elements; with missingOnly, only those not yet in the issue
     * folder (a resumed download fetches just the rest).
     */
    static List<String> readFileList(File issueXml, boolean missingOnly)
    {
        List<String> files = new ArrayList<>();

        try
        {
            // Every file element in the document, nested ones included.
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(issueXml).getElementsByTagName("file");

            for (int i = 0; i < nodes.getLength(); i++)
            {
                String path = ((Element) nodes.item(i)).getAttribute("path");

                if (!missingOnly || !new File(issueXml.getParentFile(), path).exists())
                {
                    files.add(path);
                }
            }
        }
        catch (Exception e)
        {
            // Any failure returns the paths gathered so far, possibly none, instead of throwing.
            Logger.error("MIBDownloadService", "Unable to read " + issueXml, e);
        }

        return files;
    }

    /**
     * Marks each unpacked vertical folder with its ".downloaded" marker.
     */
    static void processVerticals(File[] verticalDirs)
    {
        // listFiles gives null for a missing folder; nothing is marked then.
        if (verticalDirs == null)
        {
            return;
        }

        for (File dir : verticalDirs)
        {
            try
            {
                // An existing marker is left as it is.
                new File(dir, ".downloaded").createNewFile();
            }
            catch (IOException e)
            {
                Logger.warn("MIBDownloadService", "Unable to mark " + dir, e);
            }
        }
    }

    private DownloadJob submit(DownloadTask task, int priority, int order)
    {
        DownloadJob job = new DownloadJob(task, priority, order);
        // Marked busy before the job can run, so stopIfIdle does not stop the service while it
        // waits.
        setDownloading(true);
        pool.execute(job);
        return job;
    }

    DownloadJob downloadIssueXml(String url, String userAgent, String dir, DownloadCallback callback, int priority)
    {
        // Order 0: behind files of the same priority queued with a higher order.
        return submit(new SingleFileDownloadTask(this, getFolderUrl(url) + "issue.xml", userAgent, dir, getCacheDir().getPath(), callback), priority, 0);
    }

    /**
     * The order ranks files of the same priority: a higher order starts sooner.
     */
    DownloadJob downloadIssueFile(String url, String userAgent, String dir, String name, DownloadCallback callback, int priority, int order)
    {
        return submit(new DirectoryDownloadTask(this, url, userAgent, dir, getCacheDir().getPath(), name, callback), priority, order);
    }

    /**
     * A retry goes behind the files still waiting.
     */
    DownloadJob redownloadIssueFile(String url, String userAgent, String dir, String name, DownloadCallback callback, int priority)
    {
        // Order 0 puts the retry behind same-priority files queued with a higher order.
        return downloadIssueFile(url, userAgent, dir, name, callback, priority, 0);
    }

    void onJobError(DownloadJob job, int code)
    {
        // Only these two task types carry a callback; any other DownloadTask here throws
        // ClassCastException.
        DownloadTask task = job.getTask();
        (task instanceof SingleFileDownloadTask ? ((SingleFileDownloadTask) task).callback : ((DirectoryDownloadTask) task).callback).onError(task.getUrl(), code);
    }

    boolean hasActiveDownloads()
    {
        // Busy while a job runs or waits in the queue.
        return !pool.getActiveTasks().isEmpty() || !pool.getQueue().isEmpty();
    }

    void setDownloading(boolean downloading_)
    {
        downloading = downloading_;
    }

    /**
     * Stops the service once no file is downloading and no issue task runs; bound clients keep
     * it alive.
     */
    void stopIfIdle()
    {
        // downloading is whatever setDownloading last set, not read from the pool here.
        if (!downloading && tasks.isEmpty())
        {
            stopSelf();
        }
    }
}

/*
 * Downloads one issue in the background and reports progress, errors and completion to
 * MIBDownloadService, keyed by the issue URL. When direct download is enabled and the service
 * knows the issue's file directory, it fetches issue.xml and then every listed file as separate
 * service jobs. It waits on one semaphore that each file's IssueFileListener releases once.
 * Otherwise it hands the whole issue to the system DownloadManager as one archive, polls it, and
 * extracts it into the download directory. toJson saves the byte counters and priority and the
 * JSON constructor restores them; cancelWithCode sets the error code reported on cancel.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

import com.alvavex.svenbenny.mibkit.utils.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

import remote.client.model.RemoteFile;

class IssueDownloadTask extends AsyncTask<Void, Void, Void>
{
    private final MIBDownloadService service;
    private final String url;
    private final String userAgent;
    private final String downloadDirectory;
    /**
     * Bytes already counted and the issue's total size. Both are -1 until the size is known; a
     * restored total is compared with the fresh one on resume.
     */
    private long downloadedBytes;
    private long totalBytes;
    /**
     * Set by a listener when a file fails for good, and checked after each semaphore wait. A later
     * failure overwrites an earlier code.
     */
    private int errorCode;
    private volatile int priority;
    private DownloadJob currentDownload;
    /**
     * Keyed by file name; a retry replaces that file's entry with the new job.
     */
    private HashMap<String, DownloadJob> pendingDownloads;
    /**
     * Volatile because cancelWithCode sets it on the caller's thread while doInBackground reads
     * it. Defaults to 4.
     */
    private volatile int cancelErrorCode;

    public IssueDownloadTask(MIBDownloadService service_, String url_, String userAgent_, String downloadDirectory_, int priority_)
    {
        service = service_;
        url = url_;
        userAgent = userAgent_;
        downloadDirectory = downloadDirectory_;
        downloadedBytes = -1;
        totalBytes = -1;
        errorCode = 0;
        priority = priority_;
        pendingDownloads = new HashMap<>();
        cancelErrorCode = 4;
    }

    /**
     * Restores state written by toJson. The saved total makes doInBackground check the size
     * instead of resetting the counters.
     */
    public IssueDownloadTask(MIBDownloadService service_, JSONObject savedState_) throws JSONException
    {
        service = service_;
        url = savedState_.getString("issue_url");
        userAgent = savedState_.getString("user_agent");
        downloadDirectory = savedState_.getString("download_dir");
        JSONObject progress = savedState_.getJSONObject("progress");
        downloadedBytes = progress.getLong("progress");
        totalBytes = progress.getLong("total");
        errorCode = 0;
        priority = savedState_.getInt("priority");
        pendingDownloads = new HashMap<>();
        cancelErrorCode = 4;
    }

    public String getUrl()
    {
        return url;
    }

    /**
     * Also applies the new priority to the running issue.xml job and to pending file jobs not yet
     * done or cancelled, so all remaining work of the issue follows it.
     */
    public void setPriority(int priority_)
    {
        priority = priority_;

        if (currentDownload != null && currentDownload.getPriority() != priority_)
        {
            currentDownload.setPriority(priority);
        }

        for (DownloadJob job : pendingDownloads.values())
        {
            if (!job.isDone() && !job.isCancelled() && job.getPriority() != priority_)
            {
                job.setPriority(priority);
            }
        }
    }

    public int getPriority()
    {
        return priority;
    }

    @Override
    protected Void doInBackground(Void... voids_)
    {
        // Starts with no permits. Each listener releases one when its file finishes or fails for
        // good, so acquire(n) waits for n files.
        Semaphore semaphore = new Semaphore(0);

        if (isCancelled())
        {
            service.onIssueError(url, cancelErrorCode);
            return null;
        }

        // Signals the start, with total -1 because the size is not yet known.
        service.onIssueProgress(url, 0, -1);

        // Without direct download or a known file directory, the whole issue goes through
        // DownloadManager instead.
        if (!service.isDirectDownloadEnabled() || !service.hasIssueDirectory(url, userAgent))
        {
            if (isCancelled())
            {
                service.onIssueError(url, cancelErrorCode);
                return null;
            }

            downloadWithManager();
            return null;
        }

        IssueDirectory fileInfo = service.getIssueDirectory(url, userAgent);

        if (fileInfo == null)
        {
            Logger.logError("IssueDownloadTask", "Directory is null");
            service.onIssueError(url, 3);
            return null;
        }

        // Sums the root plus either the archive alone or all files and extra files, plus every
        // file group. For example, root 10, archive 500 and one group of 40 gives 550 bytes.
        long totalSize = 0;
        totalSize += fileInfo.root.getSize();

        if (fileInfo.archive != null)
        {
            totalSize += fileInfo.archive.getSize();
        }
        else
        {
            for (RemoteFile file : fileInfo.files.values())
            {
                totalSize += file.getSize();
            }

            for (RemoteFile file : fileInfo.extraFiles)
            {
                totalSize += file.getSize();
            }
        }

        for (ArrayList<RemoteFile> list : fileInfo.fileGroups.values())
        {
            for (RemoteFile file : list)
            {
                totalSize += file.getSize();
            }
        }

        // A total other than -1 can only come from a restored state.
        if (totalBytes != -1)
        {
            // a size change of a resumed issue is reported, the download goes on
            if (totalBytes != totalSize)
            {
                service.onIssueError(url, 5);
            }
        }
        else
        {
            // A first run counts from zero against the fresh total.
            downloadedBytes = 0;
            totalBytes = totalSize;
        }

        // Only the remaining bytes must fit: a 550-byte issue with 200 already done needs 350
        // free.
        if (!MIBDownloadService.hasFreeSpace(Environment.getExternalStorageDirectory().getAbsolutePath(), totalBytes - downloadedBytes))
        {
            service.onIssueError(url, 11);
            return null;
        }

        if (isCancelled())
        {
            service.onIssueError(url, cancelErrorCode);
            return null;
        }

        service.onIssueProgress(url, downloadedBytes, totalBytes);

        // issue.xml is fetched first and on its own because the file list below is read from it.
        if (!MIBDownloadService.hasIssueXml(downloadDirectory))
        {
            currentDownload = service.downloadIssueXml(url, userAgent, downloadDirectory, new IssueFileListener(semaphore, IssueFileListener.MODE_ISSUE_XML), priority);

            try
            {
                // Blocks until the listener releases the single permit after completion or a final
                // error.
                semaphore.acquire();
            }
            catch (InterruptedException e)
            {
                Logger.warn("IssueDownloadTask", "Issue download interrupted", e);
                currentDownload.cancel(true);
                service.onIssueError(url, cancelErrorCode);
                return null;
            }

            if (errorCode != 0)
            {
                service.onIssueError(url, errorCode);
                return null;
            }

            // Cleared so setPriority no longer touches the finished issue.xml job.
            currentDownload = null;
        }

        if (isCancelled())
        {
            service.onIssueError(url, cancelErrorCode);
            return null;
        }

        //download remaining files from issue.xml
        List<String> fileList = MIBDownloadService.readFileList(new File(downloadDirectory + (downloadDirectory.endsWith(File.separator) ? "" : File.separator) + "issue.xml"), true);

        // The last argument counts down: with three files the values are 3, 2 and 1, so earlier
        // files in the list get larger values.
        for (int i = 0; i < fileList.size(); i++)
        {
            String name = fileList.get(i);
            pendingDownloads.put(name, service.downloadIssueFile(url, userAgent, downloadDirectory, name, new IssueFileListener(semaphore, name), priority, fileList.size() - i));
        }

        try
        {
            // Waits for one permit per file; with an empty list it returns at once.
            semaphore.acquire(fileList.size());
        }
        catch (InterruptedException e)
        {
            Logger.error("IssueDownloadTask", "Issue download interrupted", e);

            // Every file job held in the map is cancelled before the error is reported.
            for (DownloadJob job : pendingDownloads.values())
            {
                job.cancel(true);
            }

            service.onIssueError(url, cancelErrorCode);
            return null;
        }

        if (errorCode != 0)
        {
            service.onIssueError(url, errorCode);
            return null;
        }

        service.onIssueDownloaded(url);
        return null;
    }

    protected void downloadWithManager()
    {
        boolean quit = false;
        // The DownloadManager id is stored per issue URL, so a restarted task re-attaches to a
        // download already enqueued instead of enqueuing it again.
        SharedPreferences preferences = service.getSharedPreferences("IssueDownloadTask.downloadIds", Context.MODE_PRIVATE);
        long downloadId = preferences.getLong(url, -1L);
        DownloadManager downloadManager = (DownloadManager) service.getSystemService(Context.DOWNLOAD_SERVICE);

        if (downloadId == -1)
        {
            // The download is hidden from notifications and the Downloads UI and written to the
            // app's external Downloads folder under a per-URL name.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request
                    .addRequestHeader("User-agent", userAgent)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
                    .setVisibleInDownloadsUi(false)
                    .setDestinationInExternalFilesDir(service, Environment.DIRECTORY_DOWNLOADS, getDownloadFileName());

            downloadId = downloadManager.enqueue(request);
            preferences.edit().putLong(url, downloadId).apply();
        }

        int status = DownloadManager.STATUS_PENDING;
        int reason = 0;
        boolean failed = false;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);

        String localFileName = null;

        // Polls the download's row every 500 ms, updating the counters and reporting progress
        // while the download is pending, paused or running.
        while (!quit)
        {
            Cursor cursor = downloadManager.query(query);
            // With no row the previous status is kept, so the loop goes on polling.
            if (cursor.moveToFirst())
            {
                downloadedBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                localFileName = localUri == null ? null : Uri.parse(localUri).getPath();
            }

            cursor.close();

            switch (status)
            {
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                    service.onIssueProgress(url, downloadedBytes, totalBytes);
                    break;
                // Falls through on purpose: a failure also ends the loop, as do success and any
                // unknown status.
                case DownloadManager.STATUS_FAILED:
                    failed = true;
                case DownloadManager.STATUS_SUCCESSFUL:
                default:
                    quit = true;
            }

            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e_)
            {
                Logger.error("IssueDownloadTask", "Issue download interrupted: ", e_);
                // An interrupt not caused by a cancel is treated as a cancel with code 4; the
                // isCancelled check below then ends the loop with the code set.
                if (!isCancelled())
                {
                    cancelWithCode(false, 4);
                }
            }

            if (isCancelled())
            {
                // Only code 6 discards the saved id and the DownloadManager entry. Any other
                // cancel keeps both, so a later run resumes the same download.
                if (cancelErrorCode == 6)
                {
                    //reset
                    preferences.edit().remove(url).apply();
                    downloadManager.remove(downloadId);
                }

                service.onIssueError(url, cancelErrorCode);
                return;
            }
        }

        // The download has ended, so the saved id is dropped and the next run enqueues afresh.
        preferences.edit().remove(url).apply();

        if (failed)
        {
            downloadManager.remove(downloadId);

            // map the DownloadManager failure reason to the service's error code
            int error = 1;
            // ERROR_UNKNOWN and any reason not listed keep the generic code 1.
            switch (reason)
            {
                case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                    error = 11;
                    break;
                case DownloadManager.ERROR_CANNOT_RESUME:
                    error = 13;
                    break;
                case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                    error = 12;
                    break;
                case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                    error = 14;
                    break;
                case DownloadManager.ERROR_HTTP_DATA_ERROR:
                    error = 9;
                    break;
                case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                    error = 10;
                    break;
                case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                    error = 8;
                    break;
                case DownloadManager.ERROR_UNKNOWN:
                default:
                    break;
            }

            service.onIssueError(url, error);
        }
        else
        {
            // With no local path or no file there is nothing to extract, so the entry is removed
            // and code 1 reported.
            if (localFileName == null)
            {
                downloadManager.remove(downloadId);
                service.onIssueError(url, 1);
                return;
            }

            try
            {
                File file = new File(localFileName);

                if (!file.exists())
                {
                    downloadManager.remove(downloadId);
                    service.onIssueError(url, 1);
                    return;
                }

                service.onIssueExtracting(url);
                // The archive is unpacked directly into the download directory. Every subdirectory
                // of its verticals folder then goes to processVerticals.
                ArchiveExtractor.extract(file, downloadDirectory);
                MIBDownloadService.processVerticals(new File(downloadDirectory, "verticals").listFiles(
                        new FileFilter()
                        {
                            @Override
                            public boolean accept(File file)
                            {
                                return file.isDirectory();
                            }
                        }
                ));
            }
            catch (InterruptedException e)
            {
                // On interruption or a broken archive the whole download directory is deleted,
                // leaving no half-extracted issue. A broken archive reports code 5.
                Logger.error("IssueDownloadTask", "Issue extraction canceled", e);
                downloadManager.remove(downloadId);
                FileUtils.deleteQuietly(new File(downloadDirectory));
                service.onIssueError(url, cancelErrorCode);
                return;
            }
            catch (org.apache.commons.compress.archivers.ArchiveException | IOException e)
            {
                Logger.error("IssueDownloadTask", "Issue extraction failed", e);
                downloadManager.remove(downloadId);
                FileUtils.deleteQuietly(new File(downloadDirectory));
                service.onIssueError(url, 5);
                return;
            }

            // Removing the entry also lets DownloadManager delete the archive, which is no longer
            // needed after extraction.
            downloadManager.remove(downloadId);
            service.onIssueDownloaded(url);
        }
    }

    protected String getDownloadFileName()
    {
        // Derived from the URL's hash, so the same issue URL always yields the same file name.
        return ".download_" + url.hashCode() + ".mib";
    }

    @Override
    protected void onPostExecute(Void aVoid)
    {
        super.onPostExecute(aVoid);
        // Both the normal finish and cancel tell the service the task is over, since AsyncTask
        // calls only one of onPostExecute and onCancelled.
        service.onIssueTaskFinished(url);
    }

    @Override
    protected void onCancelled(Void aVoid)
    {
        service.onIssueTaskFinished(url);
    }

    /**
     * The code is stored before cancel, so any later isCancelled check in doInBackground reports
     * it.
     */
    public final boolean cancelWithCode(boolean interrupt, int errorCode_)
    {
        cancelErrorCode = errorCode_;
        return cancel(interrupt);
    }

    /**
     * Writes the keys the JSON constructor reads. Returns null if building the object fails.
     */
    public JSONObject toJson()
    {
        JSONObject result = null;

        try
        {
            result = new JSONObject()
                    .put("issue_url", url)
                    .put("user_agent", userAgent)
                    .put("download_dir", downloadDirectory)
                    .put("progress", new JSONObject()
                            .put("progress", downloadedBytes)
                            .put("total", totalBytes))
                    .put("priority", priority);
        }
        catch (JSONException e)
        {
            Logger.warn("IssueDownloadTask", "Unable to save state", e);
        }

        return result;
    }

    /**
     * Turns one file job's absolute progress into increments of the shared downloadedBytes. It
     * releases one semaphore permit when that file is finished for good.
     */
    class IssueFileListener implements MIBDownloadService.DownloadCallback
    {
        public static final int MODE_ISSUE_XML = 0;
        public static final int MODE_ADDITIONAL_FILE = 1;

        /**
         * Bytes of this file already added to downloadedBytes, and the file's last known size (-1
         * until a progress call arrives).
         */
        long lastBytes = 0;
        long lastTotal = -1;
        private final Semaphore semaphore;
        private int retryCount;
        private final int mode;
        private final String fileName;

        public IssueFileListener(Semaphore semaphore_, String fileName)
        {
            retryCount = 0;
            this.semaphore = semaphore_;
            this.mode = MODE_ADDITIONAL_FILE;
            this.fileName = fileName;
        }

        public IssueFileListener(Semaphore semaphore_, int mode_)
        {
            retryCount = 0;
            this.semaphore = semaphore_;
            this.mode = mode_;
            this.fileName = null;
        }

        @Override
        public void onComplete(String url_)
        {
            if (!isCancelled())
            {
                // Adds what progress calls missed: with lastBytes 80 and lastTotal 100, 20 bytes
                // are added on completion.
                if (lastTotal != -1 && lastBytes != lastTotal)
                {
                    downloadedBytes += (lastTotal - lastBytes);
                    service.onIssueProgress(url, downloadedBytes, totalBytes);
                }
            }

            // Released even when cancelled, so the waiting acquire in doInBackground does not stay
            // blocked.
            semaphore.release();
        }

        @Override
        public void onError(String url_, int statusCode_)
        {
            // The bytes counted for this file are taken back out, so a retry starts it again from
            // zero.
            downloadedBytes -= lastBytes;
            lastBytes = 0;

            // status 2 is retried up to five times before the error is kept
            if (statusCode_ == 2 && retryCount < 5)
            {
                // The retry reuses this listener, so retryCount grows across attempts, and no
                // permit is released until the retries end.
                ++retryCount;

                if (mode == MODE_ISSUE_XML)
                {
                    currentDownload = service.downloadIssueXml(url, userAgent, downloadDirectory, this, priority);
                }
                else if (mode == MODE_ADDITIONAL_FILE)
                {
                    pendingDownloads.put(fileName, service.redownloadIssueFile(url, userAgent, downloadDirectory, fileName, this, priority));
                }
            }
            else
            {
                // A final failure stores its code and releases the permit, so the file counts as
                // finished.
                errorCode = statusCode_;
                semaphore.release();
            }
        }

        @Override
        public void onProgress(String url_, long progress_, long total_)
        {
            if (progress_ != lastBytes && !isCancelled())
            {
                // Progress below the last value means the file restarted: with lastBytes 60 and
                // progress 10, 60 bytes are removed and then 10 added.
                if (progress_ < lastBytes)
                {
                    downloadedBytes -= lastBytes;
                    lastBytes = 0;
                }

                // Otherwise only the difference is added: moving from 30 to 50 adds 20.
                downloadedBytes += (progress_ - lastBytes);
                service.onIssueProgress(url, downloadedBytes, totalBytes);
                lastBytes = progress_;
                lastTotal = total_;
            }
        }
    }
}

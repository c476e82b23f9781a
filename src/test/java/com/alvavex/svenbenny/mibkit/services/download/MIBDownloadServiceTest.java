/*
 * Runs MIBDownloadService and IssueDownloadTask under Robolectric against a FulfillmentServer on
 * port 18089 and a shadowed DownloadManager. Issues at URL are fetched file by file, with retries,
 * resume totals and cancel codes checked. Issues at ARCHIVE_URL go through DownloadManager, and
 * their reported progress and status come from the static Device.row each test sets. A Recorder
 * collects issue events and the latest progress, and await pumps the main looper so that callbacks
 * posted from worker threads arrive. The pool test uses a socket that never answers to hold jobs
 * running or queued, then checks lookup, cancellation and idle reporting.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import static android.app.DownloadManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

import fulfillmentserver.FulfillmentServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MIBDownloadServiceTest.Device.class)
public class MIBDownloadServiceTest
{
    /**
     * Served by the FulfillmentServer started in setUp, so the issue listing and its files are
     * available here.
     */
    static final String URL = "http://localhost:18089/issues/1001.mib";
    /** Nothing serves port 18090, so issues there have no listing and go through DownloadManager. */
    static final String ARCHIVE_URL = "http://localhost:18090/issues/1001.mib";
    /**
     * The unpacked issue on the server side, used to compare downloaded files byte for byte.
     */
    static final File ISSUE = new File(FulfillmentServer.DATA, "issues/1001");

    /** The device's DownloadManager, answering queries with the row a test sets. */
    @Implements(DownloadManager.class)
    public static class Device extends ShadowDownloadManager
    {
        /**
         * Static, so it is shared by every shadow instance and across tests, including after the
         * service restarts. Its five values follow the column order used in query.
         */
        static Object[] row;

        @Implementation
        protected Cursor query(Query query)
        {
            // Every query gets a single row, whatever the query asks for, so polling sees exactly
            // the status the test last set.
            MatrixCursor cursor = new MatrixCursor(new String[]{COLUMN_BYTES_DOWNLOADED_SO_FAR, COLUMN_TOTAL_SIZE_BYTES, COLUMN_STATUS, COLUMN_REASON, COLUMN_LOCAL_URI});
            cursor.addRow(row);
            return cursor;
        }
    }

    /**
     * Listens both as a service-wide issue listener and as a per-job callback. Both error paths
     * write the same "error N" text, so tests compare one combined list.
     */
    static class Recorder implements MIBDownloadService.IssueListener, MIBDownloadService.DownloadCallback
    {
        /**
         * Callbacks can come from worker threads while the test thread reads, hence the
         * thread-safe list and the volatile field.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * Holds only the latest issue progress as "done/total"; earlier values are overwritten.
         */
        volatile String progress;

        public void onIssueProgress(String url, long done, long total) { progress = done + "/" + total; }
        public void onIssueError(String url, int code) { events.add("error " + code); }
        public void onIssueExtracting(String url) { events.add("extracting"); }
        public void onIssueDownloaded(String url) { events.add("downloaded"); }
        public void onComplete(String url) { events.add("complete"); }
        public void onError(String url, int statusCode) { events.add("error " + statusCode); }
        /**
         * Per-file progress is ignored; only whole-issue progress is recorded.
         */
        public void onProgress(String url, long progress, long total) { }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FulfillmentServer server;
    private ServiceController<MIBDownloadService> controller;
    private MIBDownloadService service;
    private final Recorder r = new Recorder();

    @Before
    public void setUp() throws Exception
    {
        // A fresh server for each test, stopped in tearDown, so failure counts and sockets do not
        // carry over between tests.
        server = FulfillmentServer.start(18089, FulfillmentServer.DATA);
        // create() runs onCreate only, and the listener is added before any download starts.
        controller = Robolectric.buildService(MIBDownloadService.class).create();
        service = controller.get();
        service.addListener(r);
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    /**
     * Polls up to 400 times with 25 ms pauses, about 10 seconds, idling the main looper each round
     * so posted callbacks run. It returns quietly on timeout and leaves failure to the assertions
     * that follow. The final idle flushes callbacks posted after the condition became true.
     */
    private static void await(BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++)
        {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs the task's background work synchronously on the test thread, then idles the main looper
     * so its posted results reach the Recorder. It returns the events as text such as
     * "[downloaded]".
     */
    private String run(IssueDownloadTask task)
    {
        r.events.clear();
        task.doInBackground();
        ShadowLooper.idleMainLooper();
        return r.events.toString();
    }

    private IssueDownloadTask task(String url) throws Exception
    {
        // Each task gets its own empty target folder and the user agent "ua".
        return new IssueDownloadTask(service, url, "ua", tmp.newFolder().getPath(), 0);
    }

    /** A task saved by toJson with the given progress and restored. */
    private IssueDownloadTask restored(long done, long total) throws Exception
    {
        // Serializes a fresh task, overwrites its saved progress with the given done and total,
        // and rebuilds it through the JSON constructor, as happens on resume after a restart.
        JSONObject saved = task(URL).toJson().put("progress", new JSONObject().put("progress", done).put("total", total));
        return new IssueDownloadTask(service, saved);
    }

    @Test
    public void downloadsIssueFileByFileFromItsListing() throws Exception
    {
        File dir = tmp.newFolder();
        service.downloadIssue(URL, dir.getPath());
        // The service stops itself once the issue finishes, which is the end signal here.
        await(() -> shadowOf(service).isStoppedBySelf());

        assertEquals("[downloaded]", r.events.toString());
        // Progress ends with done equal to total.
        assertEquals("1064/1064", r.progress);
        for (String file : new String[]{"issue.xml", "verticals/cover/vertical.xml", "verticals/story/page.png"})
        {
            assertTrue(FileUtils.contentEquals(new File(ISSUE, file), new File(dir, file)));
        }
    }

    @Test
    public void resumedIssueReportsSizeChangeNoSpaceAndCancelCode() throws Exception
    {
        // A saved total of 1 disagrees with the listing: code 5 is reported and the download still
        // finishes. A saved total of Long.MAX_VALUE gives 5 and then 11, with no downloaded event.
        assertEquals("[error 5, downloaded]", run(restored(0, 1)));
        assertEquals("[error 5, error 11]", run(restored(0, Long.MAX_VALUE)));
        IssueDownloadTask cancelled = task(URL);
        // Cancelled before it runs, without interrupt, with code 6; running it reports only that
        // code.
        cancelled.cancelWithCode(false, 6);
        assertEquals("[error 6]", run(cancelled));
    }

    @Test
    public void networkFailuresAreTriedAgainFiveTimes() throws Exception
    {
        // the JDK's HTTP client sends a GET twice before it fails, so each attempt takes two
        String png = "/issues/1001/verticals/story/page.png";
        // The server fails this many requests for the path before serving it. Ten requests are
        // five failed attempts, so the sixth attempt succeeds.
        server.failures.put(png, 10);
        assertEquals("[downloaded]", run(task(URL)));
        // Twelve requests cover all six attempts, so the file fails with code 2.
        server.failures.put(png, 12);
        assertEquals("[error 2]", run(task(URL)));
        // The counter is fully used, so all twelve requests were made and no seventh attempt
        // followed.
        assertEquals(0, (int) server.failures.get(png));
    }

    @Test
    public void fileListenerCountsEachByteOnceWhenAFileRestartsOrIsRetried() throws Exception
    {
        Semaphore done = new Semaphore(0);
        // A per-file listener on a task resumed with a total of 1000. It releases done when its
        // file ends.
        IssueDownloadTask.IssueFileListener file = restored(0, 1000).new IssueFileListener(done, "issue.xml");
        file.onProgress(URL, 300, 416);
        // The file restarts and reports 100 after 300. Issue progress follows the file's latest
        // count, 100, rather than adding up to 400.
        file.onProgress(URL, 100, 416);
        ShadowLooper.idleMainLooper();
        assertEquals("100/1000", r.progress);

        file.onError(URL, 2);
        // onError releases the semaphore; the ten-second wait guards against a release that never
        // comes.
        assertTrue(done.tryAcquire(10, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
        // After the error the file's full 416 bytes are counted once, replacing the 100 already
        // counted rather than adding to them.
        assertEquals("416/1000", r.progress);

        // a task cancelled without interrupt still counts its finished files
        IssueDownloadTask cancelled = task(URL);
        cancelled.cancelWithCode(false, 6);
        // onComplete on a task cancelled without interrupt still releases the semaphore.
        cancelled.new IssueFileListener(done, "f").onComplete(URL);
        assertTrue(done.tryAcquire());
    }

    @Test
    public void archiveGoesThroughDownloadManagerAcrossARestart() throws Exception
    {
        File dir = tmp.newFolder();
        // Pending with 1 of 10 bytes; the first progress must come from this manager row.
        Device.row = new Object[]{1, 10, STATUS_PENDING, 0, null};
        service.downloadIssue(ARCHIVE_URL, dir.getPath());
        await(() -> "1/10".equals(r.progress));
        Device.row = new Object[]{2, 10, STATUS_PAUSED, 0, null};
        await(() -> "2/10".equals(r.progress));

        // Destroys the service and builds a new one, which has to pick up the same manager
        // download rather than enqueue another.
        controller.destroy();
        service = Robolectric.setupService(MIBDownloadService.class);
        service.addListener(r);
        Device.row = new Object[]{3, 10, STATUS_RUNNING, 0, null};
        await(() -> "3/10".equals(r.progress));
        DownloadManager manager = (DownloadManager) service.getSystemService(Context.DOWNLOAD_SERVICE);
        // The shadow counts enqueued requests; one means the restarted service reused the first
        // download.
        assertEquals(1, ((Device) Shadow.extract(manager)).getRequestCount());

        // A successful row whose local URI points at the server's archive, which the task then
        // extracts into dir.
        Device.row = new Object[]{10, 10, STATUS_SUCCESSFUL, 0, Uri.fromFile(new File(ISSUE.getParent(), "1001.mib")).toString()};
        await(() -> r.events.contains("downloaded"));
        assertEquals("[error 4, extracting, downloaded]", r.events.toString());
        assertTrue(FileUtils.contentEquals(new File(ISSUE, "issue.xml"), new File(dir, "issue.xml")));
        // Each vertical folder gets a .downloaded marker after extraction.
        assertTrue(new File(dir, "verticals/cover/.downloaded").exists());
        assertTrue(new File(dir, "verticals/story/.downloaded").exists());
    }

    @Test
    public void cancelWithInterruptKeepsItsCodeWhileManagerIsPolled() throws Exception
    {
        Device.row = new Object[]{1, 10, STATUS_RUNNING, 0, null};
        IssueDownloadTask task = task(ARCHIVE_URL);
        // Runs on a real thread so that an interrupting cancel reaches it while it polls the
        // manager.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        await(() -> "1/10".equals(r.progress));
        task.cancelWithCode(true, 6);
        await(() -> !r.events.isEmpty());
        assertEquals("[error 6]", r.events.toString());
        // The saved download id for this URL is removed on cancel, so a restart will not resume
        // it.
        assertFalse(service.getSharedPreferences("IssueDownloadTask.downloadIds", 0).contains(ARCHIVE_URL));
    }

    @Test
    public void managerFailureReasonsMapToErrorCodes() throws Exception
    {
        // Each pair is a DownloadManager failure reason and the task error code expected for it.
        int[][] codes = {{ERROR_INSUFFICIENT_SPACE, 11}, {ERROR_CANNOT_RESUME, 13}, {ERROR_DEVICE_NOT_FOUND, 12}, {ERROR_FILE_ALREADY_EXISTS, 14},
                {ERROR_HTTP_DATA_ERROR, 9}, {ERROR_TOO_MANY_REDIRECTS, 10}, {ERROR_UNHANDLED_HTTP_CODE, 8}, {ERROR_UNKNOWN, 1}};
        for (int[] code : codes)
        {
            // Reason is the fourth column of the row.
            Device.row = new Object[]{0, 10, STATUS_FAILED, code[0], null};
            assertEquals("[error " + code[1] + "]", run(task(ARCHIVE_URL)));
        }
    }

    @Test
    public void poolFindsRunningAndQueuedJobsAndReportsACancelledOne() throws Exception
    {
        DownloadThreadPool pool = service.pool;
        AtomicInteger idle = new AtomicInteger();
        // Counts each call of the idle listener.
        pool.setIdleListener(idle::incrementAndGet);
        assertTrue(pool.isIdle());
        DownloadJob[] jobs = new DownloadJob[4];
        String issue;
        // a server that never answers keeps three jobs running and the fourth queued
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress()))
        {
            // The socket accepts connections but never answers, so each job hangs until the socket
            // closes at the end of the try block.
            issue = "http://localhost:" + silent.getLocalPort() + "/issues/7.mib";
            // One issue.xml job and three file jobs; the pool runs three of them and holds the
            // fourth in its queue.
            jobs[0] = service.downloadIssueXml(issue, "ua", tmp.getRoot().getPath(), r, 0);
            for (int i = 1; i < 4; i++)
            {
                jobs[i] = service.downloadIssueFile(issue, "ua", tmp.getRoot().getPath(), "f" + i, r, 0, 4 - i);
            }
            await(() -> pool.getActiveTasks().size() == 3);
            // The issue.xml job is found by its derived URL, the issue URL without ".mib" and with
            // "/issue.xml" appended.
            assertSame(jobs[0], pool.findTaskByUrl("http://localhost:" + silent.getLocalPort() + "/issues/7/issue.xml"));
            // findTask matches by issue URL and file name, and it finds both a running job and the
            // queued one.
            assertSame(jobs[1], pool.findTask(issue, "f1"));
            assertSame(jobs[3], pool.findTask(issue, "f3"));
            // The issue URL itself belongs to no job.
            assertNull(pool.findTaskByUrl(issue));
            assertTrue(service.downloading);
            jobs[3].cancel(false);
            // afterExecute is called directly for the cancelled job. The idle listener must not
            // fire while the other three still run.
            pool.afterExecute(jobs[3], null); // the other three still run
            assertEquals(0, idle.get());
        }
        // Closing the socket ends the three hung jobs; five events are expected in all.
        await(() -> r.events.size() == 5);

        // Sorted, because jobs on separate threads report in no fixed order.
        List<String> events = new ArrayList<>(r.events);
        Collections.sort(events);
        assertEquals("[error 2, error 2, error 2, error 4, error 4]", events.toString());
        // Once every job has ended, the service stops itself, clears downloading and the pool
        // reports idle.
        await(() -> shadowOf(service).isStoppedBySelf());
        assertFalse(service.downloading);
        await(() -> idle.get() > 0);
        assertTrue(pool.isIdle() && idle.get() > 0);
    }
}

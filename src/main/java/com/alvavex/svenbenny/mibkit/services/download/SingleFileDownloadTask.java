package com.alvavex.svenbenny.mibkit.services.download;

import android.net.Uri;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import com.alvavex.svenbenny.mibkit.utils.Logger;

import org.apache.commons.io.FileUtils;

/**
 * Downloads the file at its URL into the download folder, under the URL's last path segment.
 */
class SingleFileDownloadTask extends DownloadTask
{
    final MIBDownloadService.DownloadCallback callback;

    SingleFileDownloadTask(MIBDownloadService service_, String url_, String userAgent_, String downloadDirectory_, String cacheDirectory_, MIBDownloadService.DownloadCallback callback_)
    {
        super(service_, url_, userAgent_, downloadDirectory_, cacheDirectory_);
        callback = callback_;
    }

    @Override
    public void run()
    {
        // Only the last path segment names the file: .../1001/issue.xml lands in
        // downloadDirectory/issue.xml, folders in the URL dropped.
        fetch(this, url, new File(downloadDirectory, Uri.parse(url).getLastPathSegment()), callback);
    }

    /**
     * GETs fileUrl with the task's user agent into a temporary file of its cache folder, then
     * moves it to target. Progress goes to the callback at most every 250 ms and at the end;
     * network failures report 2, other HTTP answers than 200 report 8, other failures 1. An
     * interrupt (a cancelled job) stops it quietly.
     */
    static void fetch(DownloadTask task, String fileUrl, File target, MIBDownloadService.DownloadCallback callback)
    {
        HttpURLConnection connection = null;
        File temp = null;

        try
        {
            connection = MIBDownloadService.open(fileUrl, task.userAgent);

            // Any status but 200 reports 8 before a temporary file exists.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                callback.onError(task.url, 8);
                return;
            }

            // -1 when the server sends no length or it exceeds int; progress then never equals
            // total and only the 250 ms rule reports.
            task.totalSize = connection.getContentLength();
            task.progress = 0;
            // Writing to a temporary file keeps target whole until the download completes; finally
            // removes the temporary file on every exit.
            temp = File.createTempFile("download", null, new File(task.cacheDirectory));

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp))
            {
                byte[] buffer = new byte[8192];

                for (int n; (n = in.read(buffer)) != -1; )
                {
                    // isInterrupted leaves the flag set, unlike Thread.interrupted; returning
                    // skips the move and the callback.
                    if (Thread.currentThread().isInterrupted())
                    {
                        return;
                    }

                    out.write(buffer, 0, n);
                    task.progress += n;
                    long now = SystemClock.uptimeMillis();

                    if (task.progress == task.totalSize || now - task.lastProgressUpdate >= 250)
                    {
                        task.lastProgressUpdate = now;
                        callback.onProgress(task.url, task.progress, task.totalSize);
                    }
                }
            }

            // The old target goes first, since moveFile fails when the destination exists.
            FileUtils.deleteQuietly(target);
            FileUtils.moveFile(temp, target);
            callback.onComplete(task.url);
        }
        catch (IOException e)
        {
            Logger.warn("DownloadTask", "Download of " + fileUrl + " failed", e);
            // isNetworkError picks 2 or 1.
            callback.onError(task.url, task.isNetworkError(e) ? 2 : 1);
        }
        finally
        {
            // After a successful move temp no longer exists, so this only clears failed or
            // interrupted downloads.
            FileUtils.deleteQuietly(temp);

            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }
}

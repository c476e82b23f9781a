/*
 * Runs its jobs on a single-thread executor, so archives from several compress calls are written
 * one at a time in call order. Each job lists the folder's files recursively and writes each one
 * as a zip entry named by its path relative to the folder. It reports progress through EventBus.
 * The final event carries the archive path, and its result is true only if every entry was written
 * without an IOException.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;

import com.alvavex.svenbenny.mibkit.events.CompressEvent;

import de.greenrobot.event.EventBus;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs an issue folder into a .mib archive in the background. Posts a CompressEvent with the
 * number of entries first, one with the count packed after each entry, and one when done.
 */
public class Compressor
{
    private static final String TAG = Compressor.class.getSimpleName();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Volatile because the worker thread writes it and isCompressing reads it from other threads.
     */
    private volatile boolean compressing;

    public Compressor(Context context)
    {
    }

    /** Packs the files under issueDir into issueDir + ".mib" beside it. */
    public void compress(String issueDir)
    {
        compressing = true;
        executor.execute(() ->
        {
            File root = new File(issueDir);
            CompressEvent done = new CompressEvent();
            done.mMIBPath = issueDir + ".mib";
            // A missing path or a plain file gives null. The start and progress events are then
            // skipped, and only the done event is posted, with result false.
            List<File> files = root.isDirectory() ? new ArrayList<>(FileUtils.listFiles(root, null, true)) : null;
            if (files != null)
            {
                CompressEvent start = new CompressEvent();
                start.isStarted = true;
                start.mNumOfEntries = files.size();
                EventBus.getDefault().post(start);
                try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(done.mMIBPath)))
                {
                    for (int i = 0; i < files.size(); i++)
                    {
                        // Relativizing the file URI against the root URI gives a forward-slash
                        // path: with root /a/issue and file /a/issue/img/p1.png, the entry is
                        // img/p1.png.
                        zip.putNextEntry(new ZipEntry(root.toURI().relativize(files.get(i).toURI()).getPath()));
                        FileUtils.copyFile(files.get(i), zip);
                        zip.closeEntry();
                        CompressEvent progress = new CompressEvent();
                        // Counts from 1, so the last progress event equals mNumOfEntries from the
                        // start event.
                        progress.mProgress = i + 1;
                        EventBus.getDefault().post(progress);
                    }
                    done.result = true;
                }
                catch (IOException e)
                {
                    Logger.e(TAG, "Unable to compress " + issueDir, e);
                }
            }
            done.isDone = true;
            // Cleared before the done event is posted, so subscribers handling it already see
            // isCompressing as false.
            compressing = false;
            EventBus.getDefault().post(done);
        });
    }

    public boolean isCompressing()
    {
        return compressing;
    }

    public void release()
    {
        // Jobs already queued still run, but compress calls made afterwards are rejected by the
        // executor.
        executor.shutdown();
    }
}

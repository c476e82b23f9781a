package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;

import com.alvavex.svenbenny.mibkit.events.DecompressEvent;

import de.greenrobot.event.EventBus;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks .mib archives (zips of an issue folder) in the background, one at a time, and posts a
 * DecompressEvent when each is done.
 */
public class Decompressor
{
    private static final String TAG = Decompressor.class.getSimpleName();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile boolean finished;

    public Decompressor(Context context)
    {
    }

    /**
     * Unpacks srcFile into destDir; a null destDir is the folder beside the file named as the file
     * without its extension.
     */
    public void decompress(String srcFile, String destDir)
    {
        // "/issues/42.mib" unpacks into "/issues/42". With a null destDir, srcFile must contain a
        // '.', or substring throws.
        final String dest = destDir != null ? destDir : srcFile.substring(0, srcFile.lastIndexOf('.'));
        // Cleared on the calling thread, so isFinished is false before the task runs.
        finished = false;
        executor.execute(() ->
        {
            DecompressEvent event = new DecompressEvent();
            event.mDecompressPath = dest;
            try (ZipFile zip = new ZipFile(srcFile))
            {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements())
                {
                    ZipEntry entry = entries.nextElement();
                    File file = new File(dest, entry.getName());
                    if (entry.isDirectory())
                    {
                        file.mkdirs();
                    }
                    else
                    {
                        try (InputStream in = zip.getInputStream(entry))
                        {
                            // Creates missing parent folders, so archives without folder entries
                            // unpack too.
                            FileUtils.copyInputStreamToFile(in, file);
                        }
                    }
                }
                // Reached only after every entry was written.
                event.result = true;
            }
            catch (IOException e)
            {
                Logger.e(TAG, "Unable to decompress " + srcFile, e);
            }
            // Posted whether unpacking worked or not.
            event.isDone = true;
            finished = true;
            EventBus.getDefault().post(event);
        });
    }

    /** Whether the last decompression has ended. */
    public boolean isFinished()
    {
        return finished;
    }

    public void release()
    {
        executor.shutdown();
    }
}

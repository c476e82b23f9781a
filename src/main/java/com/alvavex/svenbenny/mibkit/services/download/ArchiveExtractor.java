/*
 * Unpacks an archive into destDir entry by entry: the factory detects the format from the stream's
 * first bytes, directory entries are created and each file entry's bytes are written to the same
 * relative path under destDir.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.io.FileUtils;

/**
 * Unpacks an issue archive (any format commons-compress detects, a zip for .mib) into a folder.
 */
class ArchiveExtractor
{
    /**
     * An interrupt between entries stops it with InterruptedException.
     */
    static void extract(File archive, String destDir) throws InterruptedException, ArchiveException, IOException
    {
        // The buffered stream is needed because format detection marks and resets it.
        try (ArchiveInputStream<?> in = new ArchiveStreamFactory().createArchiveInputStream(new BufferedInputStream(new FileInputStream(archive))))
        {
            for (ArchiveEntry entry; (entry = in.getNextEntry()) != null; )
            {
                // Checked only between entries, so one large entry is copied whole; interrupted()
                // also clears the flag.
                if (Thread.interrupted())
                {
                    throw new InterruptedException();
                }

                File file = new File(destDir, entry.getName());

                if (entry.isDirectory())
                {
                    file.mkdirs();
                }
                else
                {
                    // copyToFile leaves the archive stream open and creates parent folders, and
                    // the archive stream ends at the entry's end, so the next entry can still be
                    // read.
                    FileUtils.copyToFile(in, file);
                }
            }
        }
    }
}

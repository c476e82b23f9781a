package com.alvavex.svenbenny.mibkit.utils;

import java.io.File;

public class Utils
{
    /**
     * Deletes a file, or a folder with everything under it; a missing file is ignored.
     */
    public static void deleteFile(File file)
    {
        // listFiles is null for a plain or missing file, so the recursion stops there.
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
                deleteFile(child);
        }
        // The result of delete is not checked.
        file.delete();
    }
}

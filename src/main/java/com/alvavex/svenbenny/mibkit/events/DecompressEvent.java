/*
 * Plain event data for a decompress run: whether it is done, its result and its path.
 */
package com.alvavex.svenbenny.mibkit.events;

public class DecompressEvent
{
    public boolean isDone;
    public boolean result;
    public String mDecompressPath;
}

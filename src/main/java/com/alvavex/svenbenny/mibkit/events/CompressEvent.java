/*
 * Plain event data for a compress run: start and done flags, result, entry count, progress and a
 * path.
 */
package com.alvavex.svenbenny.mibkit.events;

public class CompressEvent
{
    public boolean isStarted;
    public boolean isDone;
    public boolean result;
    public int mNumOfEntries;
    public int mProgress;
    public String mMIBPath;
}

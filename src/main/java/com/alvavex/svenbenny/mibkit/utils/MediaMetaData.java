package com.alvavex.svenbenny.mibkit.utils;

/**
 * One track of a playlist: its file and what the list shows of it. Missing values are null.
 */
public class MediaMetaData
{
    /**
     * The full path: the issue folder joined with the playlist's file attribute.
     */
    public String mPath;
    public String mTitle;
    public String mArtist;
    public String mAlbum;
    /** Length in milliseconds, as text. */
    public String mDuration;
}

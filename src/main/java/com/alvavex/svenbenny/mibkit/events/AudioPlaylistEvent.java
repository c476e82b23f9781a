package com.alvavex.svenbenny.mibkit.events;

/**
 * Asks the reader's playlist player to load the playlist of an issue, or to play or pause it.
 */
public class AudioPlaylistEvent
{
    /**
     * mAction holds one of these three strings; mMIBPath matters only for LOAD.
     */
    public static final String LOAD = "load";
    public static final String PLAY = "play";
    public static final String PAUSE = "pause";

    /** LOAD, PLAY or PAUSE. */
    public String mAction;
    /** The issue folder (holding issue.xml), for LOAD. */
    public String mMIBPath;
}

package com.alvavex.svenbenny.applib.events;

/**
 * A plain bus message; the poster fills in the fields.
 */
public class LoadNewMIBEvent
{
    public String mMIBPath;
    public String mUrl;
    /** 0 means no start vertical was given. */
    public int mStartVertical;
    public String mStartVerticalId;
    public String mStartBlockId;
}

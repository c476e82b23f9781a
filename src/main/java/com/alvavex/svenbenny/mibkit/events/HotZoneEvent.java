/*
 * An event carrying one int, mZone, and nothing else.
 */
package com.alvavex.svenbenny.mibkit.events;

public class HotZoneEvent
{
    public int mZone;
}

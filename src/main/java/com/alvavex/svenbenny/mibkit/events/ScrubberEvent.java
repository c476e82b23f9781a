/*
 * An event carrying one action string and nothing else.
 */
package com.alvavex.svenbenny.mibkit.events;

public class ScrubberEvent
{
    public String mAction;
}

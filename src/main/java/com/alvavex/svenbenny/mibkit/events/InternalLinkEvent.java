/*
 * An event carrying one destination string and nothing else.
 */
package com.alvavex.svenbenny.mibkit.events;

public class InternalLinkEvent
{
    public String mDestination;
}

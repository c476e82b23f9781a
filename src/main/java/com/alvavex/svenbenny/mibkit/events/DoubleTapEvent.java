/*
 * An event carrying one int position and nothing else.
 */
package com.alvavex.svenbenny.mibkit.events;

public class DoubleTapEvent
{
    public int mPosition;
}

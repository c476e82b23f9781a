package com.alvavex.svenbenny.applib.events;

/**
 * A plain bus message; the receiver picks the screen by title.
 */
public class SwitchFragmentEvent
{
    /** Title of the screen to open. */
    public String fragment;
}

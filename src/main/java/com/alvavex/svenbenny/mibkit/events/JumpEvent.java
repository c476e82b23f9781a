/*
 * An event carrying one path; TocDialogFragment posts it as "/" plus a vertical id.
 */
package com.alvavex.svenbenny.mibkit.events;

public class JumpEvent
{
    public String mPath;
}

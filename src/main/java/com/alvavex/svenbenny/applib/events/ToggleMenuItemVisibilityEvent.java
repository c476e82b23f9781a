/*
 * Bus event carrying a visibility value for the menu items.
 */
package com.alvavex.svenbenny.applib.events;

public class ToggleMenuItemVisibilityEvent
{
    /**
     * IssueFragment posts View.INVISIBLE while loading, then View.VISIBLE.
     */
    public int visibility;
}

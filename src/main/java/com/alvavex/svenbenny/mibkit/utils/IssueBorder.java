package com.alvavex.svenbenny.mibkit.utils;

/**
 * The empty bands, in pixels, left and right of an issue page shown narrower than the screen.
 */
public class IssueBorder
{
    /**
     * computeHotZone adds these to the hot zone margin unless the page is compact.
     */
    public final int left;
    public final int right;

    public IssueBorder(int left, int right)
    {
        this.left = left;
        this.right = right;
    }
}

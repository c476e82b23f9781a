package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Fits issue pages to the screen.
 */
public class DisplayUtils
{
    private static float hotZoneMargin;

    /**
     * Takes the screen density, which sets the hot zone margin to 48dp.
     */
    public static void init(Context context)
    {
        // At density 2.0 the margin is 96px.
        hotZoneMargin = 48 * context.getResources().getDisplayMetrics().density;
    }

    /**
     * The width in pixels of the bands along a page's left and right edges that turn the vertical
     * (0 until init ran).
     */
    public static float getHotZoneMargin()
    {
        return hotZoneMargin;
    }

    /**
     * The scale from issue units to pixels that shows a whole page on the screen.
     */
    public static float calculateScale(DisplayMetrics displayMetrics, IssueSize size)
    {
        // The smaller ratio keeps the whole page visible: a 768x1024 page on a 1080x1920 screen
        // scales by min(1.406, 1.875) = 1.406.
        return Math.min((float) displayMetrics.widthPixels / size.width, (float) displayMetrics.heightPixels / size.height);
    }
}

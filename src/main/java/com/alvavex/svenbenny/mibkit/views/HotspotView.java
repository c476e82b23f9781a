package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A spot of a slide that takes taps itself.
 */
public class HotspotView extends View
{
    /**
     * Adds nothing to View; its type is what findTouchedView can search for.
     */
    public HotspotView(Context context)
    {
        super(context);
    }

    public HotspotView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}

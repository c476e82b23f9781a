/*
 * Adds nothing to FrameLayout. The two constructors let it be built in code or inflated from
 * layout XML.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.widget.FrameLayout;
import android.util.AttributeSet;

/**
 * A popup shown within a slide.
 */
public class InlinePopupView extends FrameLayout
{
    public InlinePopupView(Context context)
    {
        super(context);
    }

    public InlinePopupView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}

/*
 * Adds nothing to the support ViewPager but its two constructors, so it pages exactly as a plain
 * ViewPager and can be inflated from layout XML.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A pager of images inside a slide.
 */
public class SlideShowViewPager extends ViewPager
{
    public SlideShowViewPager(Context context)
    {
        super(context);
    }

    public SlideShowViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}

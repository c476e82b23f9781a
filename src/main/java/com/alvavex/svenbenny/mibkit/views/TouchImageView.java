package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.widget.ImageView;
import android.util.AttributeSet;

/**
 * An image of a slide that takes its own touches to zoom.
 */
public class TouchImageView extends ImageView
{
    public TouchImageView(Context context)
    {
        super(context);
    }

    /**
     * Called when inflated from XML; the attributes pass to ImageView as they are.
     */
    public TouchImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}

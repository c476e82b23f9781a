package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The bar at the bottom of the reader that holds the scrubber; open while it is shown.
 */
public class ScrubberDrawer extends FrameLayout
{
    public ScrubberDrawer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public boolean isOpen()
    {
        // Open means exactly VISIBLE, so INVISIBLE also counts as closed.
        return getVisibility() == VISIBLE;
    }

    public void open()
    {
        setVisibility(VISIBLE);
    }

    public void close()
    {
        // GONE also frees the bar's space in the layout.
        setVisibility(GONE);
    }
}

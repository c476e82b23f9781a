package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * A strip of the verticals by title. A tap on one selects it and posts a JumpEvent to it.
 */
public class ScrubberView extends HorizontalScrollView
{
    private final LinearLayout strip;

    public ScrubberView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        strip = new LinearLayout(context);
        addView(strip);
    }

    public void setVerticals(List<VerticalListElement> verticals)
    {
        strip.removeAllViews();
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < verticals.size(); i++)
        {
            final int position = i;
            final VerticalListElement vertical = verticals.get(i);
            TextView item = new TextView(getContext());
            item.setText(vertical.getTitle());
            item.setTextColor(Color.WHITE);
            item.setPadding(padding, padding, padding, padding);
            item.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    setSelection(position);
                    JumpEvent event = new JumpEvent();
                    event.mPath = "/" + vertical.getId();
                    EventBus.getDefault().post(event);
                }
            });
            strip.addView(item);
        }
    }

    /**
     * Highlights the vertical at position and scrolls it into view.
     */
    public void setSelection(int position)
    {
        for (int i = 0; i < strip.getChildCount(); i++)
        {
            strip.getChildAt(i).setBackgroundColor(i == position ? getResources().getColor(R.color.scrubber_selected) : Color.TRANSPARENT);
        }
        if (position < strip.getChildCount())
        {
            smoothScrollTo(strip.getChildAt(position).getLeft(), 0);
        }
    }
}

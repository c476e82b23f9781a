/*
 * Gives a pager one page per slide: instantiateItem builds a FrameLayout for the position, adds
 * each block's view at its frame, adds the page to the container and returns the page itself as
 * its key, which destroyItem removes and isViewFromObject matches by identity.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.model.Slide;

import java.util.List;

/**
 * Pages of slides: each page is a FrameLayout whose id is its position, holding the views of the
 * slide's blocks in their frames.
 */
public class SlideAdapter extends PagerAdapter
{
    /**
     * Held as given, not copied; the page count follows its size.
     */
    private final List<Slide> slides;

    public SlideAdapter(List<Slide> slides)
    {
        this.slides = slides;
    }

    public Slide getSlide(int position)
    {
        return slides.get(position);
    }

    public int getSlideCount()
    {
        return slides.size();
    }

    @Override
    public int getCount()
    {
        return slides.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        FrameLayout page = new FrameLayout(container.getContext());
        page.setId(position);
        Slide slide = slides.get(position);
        for (int i = 0; i < slide.getBlocks().size(); i++)
        {
            // Frame i belongs to block i, e.g. a frame from (10, 20) to (110, 70) gives a 100 by
            // 50 view at margins 10 and 20.
            Rect frame = slide.getFrame(i);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(frame.width(), frame.height());
            params.leftMargin = frame.left;
            params.topMargin = frame.top;
            page.addView(slide.getBlocks().get(i).createView(container.getContext()), params);
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }
}

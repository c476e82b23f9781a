package com.alvavex.svenbenny.mibkit.transitions;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Slides the lower of two pages in view over the upper one, which stays in place beneath it.
 * Pages at whole positions are left untransformed.
 */
public class SlideTransition implements ViewPager.PageTransformer
{
    @Override
    public void transformPage(View page, float position)
    {
        // Only a page between -1 and 0 moves: at -0.25 on a 1000px-high page it shifts 250px down.
        page.setTranslationY(position > -1 && position < 0 ? -position * page.getHeight() : 0);
    }
}

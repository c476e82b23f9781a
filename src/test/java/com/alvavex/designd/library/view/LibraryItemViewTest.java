/*
 * Checks under Robolectric that the library_item layout inflates to a LibraryItemView whose corner
 * radius is 4 density-scaled pixels. It also checks that a LibraryItemView built in code accepts a
 * child and keeps an exact radius.
 */
package com.alvavex.designd.library.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ligonier.tabletalk.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryItemViewTest {
    @Test
    public void inflatesAndBuildsAsCard() {
        Context context = RuntimeEnvironment.getApplication();
        View inflated = LayoutInflater.from(context).inflate(R.layout.library_item, null);
        assertTrue(inflated instanceof LibraryItemView);
        // 4dp converted to pixels: at density 2 this expects 8, within 0.01.
        assertEquals(4f * context.getResources().getDisplayMetrics().density,
                ((LibraryItemView) inflated).getRadius(), 0.01f);

        // Built from a Context alone, without a layout, so the radius set here reads back
        // unscaled.
        LibraryItemView card = new LibraryItemView(context);
        card.addView(new TextView(context));
        card.setRadius(3f);
        assertEquals(3f, card.getRadius(), 0f);
        assertEquals(1, card.getChildCount());
    }
}

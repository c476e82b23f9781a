package com.alvavex.svenbenny.mibkit.utils;

import android.os.Parcel;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class FileUtils2
{
    /**
     * Writes a presence byte, then the constant's name when it is set; the Parcel readers read
     * the byte and, only when it is positive, the name.
     */
    public static void writeEnum(Enum<?> value, Parcel dest)
    {
        if (value == null)
        {
            // 0 marks null, and no name follows it.
            dest.writeByte((byte) 0);
        }
        else
        {
            dest.writeByte((byte) 1);
            dest.writeString(value.name());
        }
    }

    /**
     * Finds the topmost visible view of the given class under the touch of the given pointer,
     * searching the root's children and their descendants; null when none is there.
     */
    public static View findTouchedView(ViewGroup root, MotionEvent event, Class<?> viewClass, int pointerIndex)
    {
        if (root == null)
            return null;
        // Turns the pointer's view-relative position into screen coordinates, using the offset
        // between the first pointer's raw and local positions.
        float x = event.getX(pointerIndex) + event.getRawX() - event.getX();
        float y = event.getY(pointerIndex) + event.getRawY() - event.getY();
        return findViewAt(root, x, y, viewClass);
    }

    private static View findViewAt(ViewGroup group, float x, float y, Class<?> viewClass)
    {
        // Children are searched from last to first, so the one drawn on top wins.
        for (int i = group.getChildCount() - 1; i >= 0; i--)
        {
            View child = group.getChildAt(i);
            // Hidden views are skipped together with all their descendants.
            if (child.getVisibility() != View.VISIBLE || !isInside(child, x, y))
                continue;
            if (viewClass.isInstance(child))
                return child;
            // Descends only into a group that is not itself of the class looked for.
            if (child instanceof ViewGroup)
            {
                View found = findViewAt((ViewGroup) child, x, y, viewClass);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * True when the event's first pointer lies within the view's bounds on screen.
     */
    public static boolean isTouchInside(View view, MotionEvent event)
    {
        return isInside(view, event.getRawX(), event.getRawY());
    }

    private static boolean isInside(View view, float screenX, float screenY)
    {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // The right and bottom edges are exclusive.
        return screenX >= location[0] && screenX < location[0] + view.getWidth()
                && screenY >= location[1] && screenY < location[1] + view.getHeight();
    }

    /**
     * Hot zones of a tap on a page: the middle, or the left or right side
     */
    public static final int HOT_ZONE_MIDDLE = 0;
    public static final int HOT_ZONE_LEFT = 1;
    public static final int HOT_ZONE_RIGHT = 2;

    /**
     * Tells which hot zone a tap falls in. A side zone reaches from the screen edge to the margin
     * (in pixels) inside the page's edge: it covers the border band beside a page narrower than the
     * screen (none when the border is null), unless the page is shown compact, filling the screen
     * width, where the margin is measured from the screen edges.
     */
    public static int computeHotZone(MotionEvent event, DisplayMetrics displayMetrics, float margin, IssueBorder border, boolean compact)
    {
        // A 96px margin on a 1080px screen gives left below 96 and right from 984. With 100px
        // borders, left is below 196 and right from 884.
        float left = margin;
        float right = displayMetrics.widthPixels - margin;
        if (border != null && !compact)
        {
            left += border.left;
            right -= border.right;
        }
        // Raw x is used, so the zone depends on the screen position, not the view's.
        if (event.getRawX() < left)
            return HOT_ZONE_LEFT;
        if (event.getRawX() >= right)
            return HOT_ZONE_RIGHT;
        return HOT_ZONE_MIDDLE;
    }
}

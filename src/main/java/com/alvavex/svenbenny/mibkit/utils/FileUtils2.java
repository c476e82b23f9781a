package com.alvavex.svenbenny.mibkit.utils;

import android.os.Parcel;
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
        float x = event.getX(pointerIndex) + event.getRawX() - event.getX();
        float y = event.getY(pointerIndex) + event.getRawY() - event.getY();
        return findViewAt(root, x, y, viewClass);
    }

    private static View findViewAt(ViewGroup group, float x, float y, Class<?> viewClass)
    {
        for (int i = group.getChildCount() - 1; i >= 0; i--)
        {
            View child = group.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE || !isInside(child, x, y))
                continue;
            if (viewClass.isInstance(child))
                return child;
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
        return screenX >= location[0] && screenX < location[0] + view.getWidth()
                && screenY >= location[1] && screenY < location[1] + view.getHeight();
    }
}

/*
 * Stand-in for the view manager of the PanoramaGL renderer (the library is not served). It has only
 * the members PanoramaActivity calls, under the names it calls them by; it keeps what it is given
 * and shows the layout it was handed as a plain view, rendering nothing.
 */
package com.panoramagl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

public class r {
    private final Context context;
    public int layoutId;
    public View view;
    public e_2 panorama;
    public boolean gyro;
    /** The last lifecycle call: "created", "resumed", "paused" or "destroyed". */
    public String state;
    /** A copy of the last touch handed on. */
    public MotionEvent lastTouch;

    public r(Context context) {
        this.context = context;
    }

    /** Keeps the layout the view is made from. */
    public void a(int layoutId) {
        this.layoutId = layoutId;
    }

    /** Called from onCreate: makes the view from the layout. */
    public void I() {
        view = LayoutInflater.from(context).inflate(layoutId, null);
        state = "created";
    }

    /** Turns the gyroscope on. */
    public void B() {
        gyro = true;
    }

    public void a(e_2 panorama) {
        this.panorama = panorama;
    }

    public View i() {
        return view;
    }

    /** Called from onResume. */
    public void J() {
        state = "resumed";
    }

    /** Called from onPause. */
    public void K() {
        state = "paused";
    }

    /** Called from onDestroy. */
    public void H() {
        state = "destroyed";
    }

    /** Takes every touch. */
    public boolean b(MotionEvent event) {
        lastTouch = MotionEvent.obtain(event);
        return true;
    }
}

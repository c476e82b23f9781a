/*
 * Stand-in for the image type of the PanoramaGL renderer (the library is not served): holds a
 * bitmap, a copy of it when asked.
 */
package com.panoramagl;

import android.graphics.Bitmap;

public class q {
    public final Bitmap bitmap;

    public q(Bitmap bitmap, boolean copy) {
        this.bitmap = copy ? bitmap.copy(bitmap.getConfig(), false) : bitmap;
    }
}

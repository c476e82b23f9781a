/*
 * Stand-in for the bitmap loader of the PanoramaGL renderer (the library is not served): a(context,
 * path) reads the image file at the path.
 */
package com.panoramagl.g;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class c_2 {
    public static Bitmap a(Context context, String path) {
        return BitmapFactory.decodeFile(path);
    }
}

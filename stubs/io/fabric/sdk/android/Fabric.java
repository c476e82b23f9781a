/*
 * Stand-in for Fabric (not served by Maven Central): only Fabric.with, as WhiteLabelActivity
 * calls it. It keeps the kits it started.
 */
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

public class Fabric {

    public static final List<Object> kits = new ArrayList<>();

    public static synchronized void with(Context context, Crashlytics kit) {
        // Only records the kit; the real Fabric.with would also start it.
        kits.add(kit);
    }
}

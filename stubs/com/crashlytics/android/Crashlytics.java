/*
 * Stand-in for Crashlytics (not served by Maven Central): the kit Fabric.with starts and
 * Crashlytics.setString, which keeps the keys a crash report would carry.
 */
package com.crashlytics.android;

import java.util.HashMap;
import java.util.Map;

public class Crashlytics {

    public static final Map<String, String> keys = new HashMap<>();

    public static synchronized void setString(String key, String value) {
        keys.put(key, value);
    }
}

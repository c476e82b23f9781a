/*
 * Stand-in for the Localytics SDK (not served by Maven Central): only the members
 * LocalyticsTracker calls. It keeps the app key, the push sender id and every tagged screen and
 * event in the order they came, instead of sending them.
 */
package com.localytics.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Localytics {

    public static String appKey;
    public static String pushSenderId;
    /** "screen <name>" or "event <name> <attributes>". */
    public static final List<String> tagged = new ArrayList<>();

    public static void integrate(Context context, String key) {
        appKey = key;
    }

    public static void registerPush(String senderId) {
        pushSenderId = senderId;
    }

    public static synchronized void tagScreen(String screen) {
        tagged.add("screen " + screen);
    }

    public static synchronized void tagEvent(String event, Map<String, String> attributes) {
        tagged.add("event " + event + " " + attributes);
    }
}

/*
 * Stand-in for the Flurry Analytics SDK: only the members FlurryTracker calls. The served SDK
 * (com.flurry.android:analytics 13.1.0) runs under Robolectric, but it starts by fetching its
 * configuration from Flurry's own servers, which this project's machines must not reach. It keeps
 * the API key and every logged event in the order they came, instead of sending them.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

    public static String apiKey;
    /** "<event>" or "<event> <parameters>". */
    public static final List<String> logged = new ArrayList<>();

    public static synchronized void logEvent(String event) {
        logged.add(event);
    }

    public static synchronized void logEvent(String event, Map<String, String> parameters) {
        logged.add(event + " " + parameters);
    }

    public static class Builder {
        public void build(Context context, String key) {
            apiKey = key;
        }
    }
}

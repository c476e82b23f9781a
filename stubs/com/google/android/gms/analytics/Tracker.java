/*
 * Stand-in for Google Analytics' Tracker (see GoogleAnalytics): it keeps each hit it is sent,
 * with its tracking id and the current screen name, instead of sending it.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    public final List<Map<String, String>> sent = new ArrayList<>();
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> kept = new HashMap<>(hit);
        kept.put("&tid", trackingId);
        kept.put("&cd", screenName);
        sent.add(kept);
    }
}

/*
 * Wraps the server's JSON object and reads each key only when its getter is called, except
 * liveWindows. That array is turned into LiveWindow objects once, in the constructor.
 */
package com.alvavex.svenbenny.serviceplus.pojos;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The app config the server sends, one JSON key per getter. A missing key reads as null, false
 * or 0, so an analytics key left out turns its tracker off.
 */
public class AppConfig {

    private final JSONObject json;
    private final List<LiveWindow> liveWindows = new ArrayList<>();

    public AppConfig(JSONObject json) {
        this.json = json;
        // optJSONArray gives null when the key is missing or not an array, leaving the list empty.
        JSONArray windows = json.optJSONArray("liveWindows");
        for (int i = 0; windows != null && i < windows.length(); i++) {
            liveWindows.add(new LiveWindow(windows.optJSONObject(i)));
        }
    }

    private static String string(JSONObject json, String key) {
        // isNull is true for a missing key and for JSON null alike, so both read as null. Other
        // values come back as text, a number included.
        return json.isNull(key) ? null : json.optString(key);
    }

    public boolean isSharingEnabled() {
        return json.optBoolean("sharingEnabled");
    }

    public String getSharingUrl() {
        return string(json, "sharingUrl");
    }

    public List<LiveWindow> getLiveWindowData() {
        // Returns the list built in the constructor itself, so a change to it shows in later
        // calls.
        return liveWindows;
    }

    public int getInclusiveIssueId() {
        // optInt gives 0 when the key is missing or not a number.
        return json.optInt("inclusiveIssueId");
    }

    /** "test" or "production". */
    public String getSubscriptionApiState() {
        return string(json, "subscriptionApiState");
    }

    public boolean isTestDevice() {
        return json.optBoolean("testDevice");
    }

    public String getLocalyticsKey() {
        return string(json, "localyticsKey");
    }

    public String getLocalyticsSenderId() {
        return string(json, "localyticsSenderId");
    }

    public boolean getLocalyticsPushEnabled() {
        return json.optBoolean("localyticsPushEnabled");
    }

    public String getOmnitureKey() {
        return string(json, "omnitureKey");
    }

    public String getOmnitureTrackingServer() {
        return string(json, "omnitureTrackingServer");
    }

    public boolean isOmnitureOfflineReportingEnabled() {
        return json.optBoolean("omnitureOfflineReportingEnabled");
    }

    public String getFlurryKey() {
        return string(json, "flurryKey");
    }

    public String getGoogleAnalyticsKey() {
        return string(json, "googleAnalyticsKey");
    }

    /** A web page shown as a screen of its own: {name, url, tag}. */
    public static class LiveWindow {

        private final JSONObject json;

        LiveWindow(JSONObject json) {
            this.json = json;
        }

        public String getLiveWindowName() {
            return string(json, "name");
        }

        public String getLiveWindowUrl() {
            return string(json, "url");
        }

        public String getLiveWindowTag() {
            return string(json, "tag");
        }
    }
}

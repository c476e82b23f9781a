package com.alvavex.svenbenny.whitelabelapplication.analytics;

import android.content.Context;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.alvavex.svenbenny.applib.analytics.AnalyticsTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Adobe Mobile set up from the bundled asset ADBMobileConfig.json.
 */
public class AdobeTracker extends AnalyticsTracker {

    public AdobeTracker(Context context) {
        Config.setContext(context);
    }

    @Override
    protected void trackScreen(String screen) {
        Analytics.trackState(screen, null);
    }

    @Override
    protected void trackEvent(String description, Map<String, String> parameters) {
        Analytics.trackAction(description, new HashMap<String, Object>(parameters));
    }
}

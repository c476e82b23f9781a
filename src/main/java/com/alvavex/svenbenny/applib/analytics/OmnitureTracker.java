package com.alvavex.svenbenny.applib.analytics;

import android.content.Context;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Omniture (Adobe Mobile) set up from the app config's report suite, tracking server and offline
 * setting instead of a bundled ADBMobileConfig.json.
 */
public class OmnitureTracker extends AnalyticsTracker {

	public OmnitureTracker(Context context, String key, String trackingServer, boolean offlineReporting) {
		// quote() escapes and quotes both strings, and %b writes true or false. Key rs1, offline
		// on: {"analytics":{"rsids":"rs1","server":"…","offlineEnabled":true}}.
		Config.overrideConfigStream(new ByteArrayInputStream(String.format("{\"analytics\":{\"rsids\":%s,\"server\":%s,\"offlineEnabled\":%b}}",
				JSONObject.quote(key), JSONObject.quote(trackingServer), offlineReporting).getBytes()));
		// The stream override comes first, so the config is read from it rather than the asset.
		Config.setContext(context);
	}

	/**
	 * Adobe Mobile set up from the bundled asset ADBMobileConfig.json.
	 */
	protected OmnitureTracker(Context context) {
		Config.setContext(context);
	}

	@Override
	protected void trackScreen(String screen) {
		Analytics.trackState(screen, null);
	}

	@Override
	protected void trackEvent(String description, Map<String, String> parameters) {
		// Copied into a map of Object values, the type trackAction takes.
		Analytics.trackAction(description, new HashMap<String, Object>(parameters));
	}
}

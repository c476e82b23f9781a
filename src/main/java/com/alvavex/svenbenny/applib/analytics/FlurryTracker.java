package com.alvavex.svenbenny.applib.analytics;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.Map;

/**
 * Flurry Analytics: a screen view is logged as an event named after the screen.
 */
public class FlurryTracker extends AnalyticsTracker {

	public FlurryTracker(Context context, String flurryKey) {
		// The agent is set up with the key here, before any event is logged.
		new FlurryAgent.Builder().build(context, flurryKey);
	}

	@Override
	protected void trackScreen(String screen) {
		FlurryAgent.logEvent(screen);
	}

	@Override
	protected void trackEvent(String description, Map<String, String> parameters) {
		FlurryAgent.logEvent(description, parameters);
	}
}

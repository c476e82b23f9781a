/*
 * Sends screen views and events to one Google Analytics tracker, made from the key given to the
 * constructor.
 */
package com.alvavex.svenbenny.applib.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

/**
 * Google Analytics under the config's tracking id; an event's parameters go in its label.
 */
public class GoogleAnalyticsTracker extends AnalyticsTracker {

	private final Tracker tracker;

	public GoogleAnalyticsTracker(Context context, String key) {
		tracker = GoogleAnalytics.getInstance(context).newTracker(key);
	}

	@Override
	protected void trackScreen(String screen) {
		// The screen name is set on the tracker first, because the screen view hit built next
		// carries no name of its own.
		tracker.setScreenName(screen);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	protected void trackEvent(String description, Map<String, String> parameters) {
		// The category is always "app" and the action is the description; the label is the map's
		// text, e.g. {page=3}.
		tracker.send(new HitBuilders.EventBuilder("app", description).setLabel(parameters.toString()).build());
	}
}

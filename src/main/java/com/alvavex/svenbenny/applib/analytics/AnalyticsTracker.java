package com.alvavex.svenbenny.applib.analytics;

import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;

import java.util.Map;

/**
 * Hands analytics events to one analytics service: an event with a screen tag is a screen view,
 * any other a named event with its parameters.
 */
public abstract class AnalyticsTracker {

	public void track(AnalyticsEvent event) {
		// A screen tag wins: the description and parameters are then not sent.
		if (event.mScreenTag != null) {
			trackScreen(event.mScreenTag);
		} else {
			trackEvent(event.mEventDescription, event.mParameters);
		}
	}

	protected abstract void trackScreen(String screen);

	protected abstract void trackEvent(String description, Map<String, String> parameters);
}

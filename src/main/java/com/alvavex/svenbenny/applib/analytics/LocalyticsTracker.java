package com.alvavex.svenbenny.applib.analytics;

import android.content.Context;

import com.localytics.android.Localytics;

import java.util.Map;

/**
 * Localytics; with push enabled the app registers for push messages under the sender id.
 */
public class LocalyticsTracker extends AnalyticsTracker {

	public LocalyticsTracker(Context context, String key, String senderId, boolean pushEnabled) {
		Localytics.integrate(context, key);
		// The sender id is used only with push enabled.
		if (pushEnabled) {
			Localytics.registerPush(senderId);
		}
	}

	@Override
	protected void trackScreen(String screen) {
		// The screen tag goes straight to Localytics as the screen name.
		Localytics.tagScreen(screen);
	}

	@Override
	protected void trackEvent(String description, Map<String, String> parameters) {
		Localytics.tagEvent(description, parameters);
	}
}

/*
 * Keeps one shared count of started activities, raised on each start and lowered on each stop;
 * only a start that finds the count at zero posts the AnalyticsEvent on the default EventBus, so
 * switching between the app's own activities, where the next one starts before the last one stops,
 * posts nothing.
 */
package com.alvavex.svenbenny.applib.tracking;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;

import de.greenrobot.event.EventBus;

/**
 * Counts the started activities of the app and reports "App Open" to analytics each time the app
 * comes to the foreground.
 */
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
	private static final ActivityLifecycleTracker instance = new ActivityLifecycleTracker();
	private int started;

	public static ActivityLifecycleTracker getInstance() {
		return instance;
	}

	@Override
	public void onActivityStarted(Activity activity) {
		// Post-increment tests the old value: 0 becomes 1 and posts, 1 becomes 2 does not.
		if (started++ == 0) {
			AnalyticsEvent event = new AnalyticsEvent();
			event.mEventDescription = "App Open";
			EventBus.getDefault().post(event);
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		started--;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}

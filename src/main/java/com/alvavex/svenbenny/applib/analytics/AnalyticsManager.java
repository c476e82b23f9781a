package com.alvavex.svenbenny.applib.analytics;

import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Hands every AnalyticsEvent posted on the bus to each registered tracker.
 */
public class AnalyticsManager {

	private static AnalyticsManager instance;

	private volatile List<AnalyticsTracker> trackers = new ArrayList<>();

	public static synchronized AnalyticsManager getInstance() {
		if (instance == null) {
			instance = new AnalyticsManager();
			// Registered once, when the single instance is made, so each event is handed over only
			// once.
			EventBus.getDefault().register(instance);
		}
		return instance;
	}

	/**
	 * The trackers that take the events from now on, in place of those registered before.
	 */
	public void register(List<AnalyticsTracker> trackers) {
		// The copy keeps later changes to the caller's list out. Swapping the volatile reference
		// lets an onEvent loop that is running finish on the old list.
		this.trackers = new ArrayList<>(trackers);
	}

	public void onEvent(AnalyticsEvent event) {
		for (AnalyticsTracker tracker : trackers) {
			tracker.track(event);
		}
	}
}

// Stand-in for Google Analytics v2's com.google.analytics.tracking.android.EasyTracker: activity tracking and the default tracker; no analytics are collected or sent.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

/**
 * The app-wide analytics entry point. Analytics are off here: starts, stops and events are dropped.
 */
public class EasyTracker {
	private static final EasyTracker INSTANCE = new EasyTracker();
	private static final Tracker TRACKER = new Tracker() {
		@Override
		public void sendEvent(String category, String action, String label, Long value) {
		}
	};

	private EasyTracker() {
	}

	public static EasyTracker getInstance() {
		return INSTANCE;
	}

	public static Tracker getTracker() {
		return TRACKER;
	}

	public void setContext(Context context) {
	}

	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}
}

// Stand-in for Google Analytics v2's com.google.analytics.tracking.android.Tracker: the hits an app sends (nothing is sent here).
package com.google.analytics.tracking.android;

/**
 * Sends analytics hits.
 */
public interface Tracker {

	/**
	 * Sends an event hit: category, action, label and an optional value.
	 */
	void sendEvent(String category, String action, String label, Long value);
}

// Stand-in for Google Analytics v2's com.google.analytics.tracking.android.ExceptionParser: turns an uncaught exception into the description that is reported.
package com.google.analytics.tracking.android;

/**
 * Describes an uncaught exception for an ExceptionReporter.
 */
public interface ExceptionParser {

	String getDescription(String threadName, Throwable t);
}

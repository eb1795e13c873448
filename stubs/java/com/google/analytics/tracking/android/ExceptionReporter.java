// Stand-in for Google Analytics v2's com.google.analytics.tracking.android.ExceptionReporter: an uncaught-exception handler that reports nothing and passes each exception on.
package com.google.analytics.tracking.android;

/**
 * Handles uncaught exceptions: with analytics off nothing is reported, and each exception goes on to
 * the default handler that was set when this reporter was made.
 */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
	private final Thread.UncaughtExceptionHandler originalHandler = Thread.getDefaultUncaughtExceptionHandler();
	private ExceptionParser exceptionParser;

	public void setExceptionParser(ExceptionParser exceptionParser) {
		this.exceptionParser = exceptionParser;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		if (originalHandler != null) {
			originalHandler.uncaughtException(thread, throwable);
		}
	}
}

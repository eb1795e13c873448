package com.vellevan.rdmscollect;

import com.google.analytics.tracking.android.ExceptionParser;

/**
 * Describes an uncaught exception for Google Analytics: the thread, the root cause with its
 * message, and the first stack frame inside the app (or the top frame when none is).
 */
public class AnalyticsExceptionParser implements ExceptionParser {

	private static final String APP_PACKAGE = "com.vellevan.";

	@Override
	public String getDescription(String threadName, Throwable t) {
		Throwable cause = t;
		while (cause.getCause() != null && cause.getCause() != cause)
			cause = cause.getCause();

		StringBuilder sb = new StringBuilder();
		sb.append("Thread: ").append(threadName).append(", ");
		sb.append(cause.getClass().getName());
		if (cause.getMessage() != null)
			sb.append(": ").append(cause.getMessage());

		StackTraceElement[] frames = cause.getStackTrace();
		StackTraceElement frame = (frames.length > 0) ? frames[0] : null;
		for (StackTraceElement element : frames) {
			if (element.getClassName().startsWith(APP_PACKAGE)) {
				frame = element;
				break;
			}
		}
		if (frame != null)
			sb.append(" at ").append(frame.toString());
		return sb.toString();
	}
}

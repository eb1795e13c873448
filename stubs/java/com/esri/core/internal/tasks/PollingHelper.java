// Stand-in for the ArcGIS Runtime 10.x class PollingHelper: only its status callback type is named.
package com.esri.core.internal.tasks;

public class PollingHelper {
	/** Receives each status read while a job is polled. */
	public interface PollingStatusCallback<T> {
		void statusUpdated(T status);
	}
}

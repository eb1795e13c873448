// Stand-in for the ArcGIS Runtime 10.x class WebMapTask: the loading of a web map, which the map surface may cancel.
package com.esri.android.map;

class WebMapTask {
	private volatile boolean cancelled;

	/** True when this call cancelled the task. */
	boolean cancel(boolean mayInterruptIfRunning) {
		boolean wasRunning = !this.cancelled;
		this.cancelled = true;
		return wasRunning;
	}
}

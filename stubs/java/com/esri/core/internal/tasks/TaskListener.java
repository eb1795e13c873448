// Stand-in for the ArcGIS Runtime 10.x interface TaskListener: receives the outcome of an internal task (operation code 1 for success).
package com.esri.core.internal.tasks;

public interface TaskListener<V> {
	void onCompletion(short operation, V result);

	void onError(Throwable e);
}

// Stand-in for the ArcGIS Runtime 10.x class TaskExecutor: a thread pool for background map work.
package com.esri.core.internal.tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {
	private final ExecutorService executor = Executors.newCachedThreadPool();

	public void shutdown() {
		this.executor.shutdown();
	}
}

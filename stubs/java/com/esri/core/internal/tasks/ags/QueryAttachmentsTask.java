// Stand-in for the ArcGIS Runtime 10.x class QueryAttachmentsTask: the task that queries attachment infos on a feature service; the stand-in has no feature service client, so it reports an error to its listener.
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

public class QueryAttachmentsTask implements Runnable {
	private final String url;
	private final TaskListener<?> listener;

	public QueryAttachmentsTask(AttachmentParams params, String url, UserCredentials credentials, TaskListener<?> listener) {
		this.url = url;
		this.listener = listener;
	}

	@Override
	public void run() {
		this.listener.onError(new UnsupportedOperationException("Feature service requests are not available: " + this.url));
	}
}

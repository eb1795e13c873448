// Stand-in for the ArcGIS Runtime 10.x interface CallbackListener: receives the result or error of an asynchronous call.
package com.esri.core.map;

public interface CallbackListener<V> {
	void onCallback(V result);

	void onError(Throwable e);
}

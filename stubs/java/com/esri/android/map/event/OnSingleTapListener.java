// Stand-in for the ArcGIS Runtime 10.x interface OnSingleTapListener: told of a single tap on the map, in screen pixels.
package com.esri.android.map.event;

import java.io.Serializable;

public interface OnSingleTapListener extends Serializable {
	void onSingleTap(float x, float y);
}

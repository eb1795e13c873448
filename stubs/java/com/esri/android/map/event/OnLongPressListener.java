// Stand-in for the ArcGIS Runtime 10.x interface OnLongPressListener: told of a long press on the map; true when it handled it.
package com.esri.android.map.event;

import java.io.Serializable;

public interface OnLongPressListener extends Serializable {
	boolean onLongPress(float x, float y);
}

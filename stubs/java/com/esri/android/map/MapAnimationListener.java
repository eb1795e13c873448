// Stand-in for the ArcGIS Runtime 10.x interface MapAnimationListener: told when a map animation has finished.
package com.esri.android.map;

public interface MapAnimationListener {
	void onAnimationFinished();
}

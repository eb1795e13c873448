// Stand-in for the ArcGIS Runtime 10.x interface TimeAwareLayer: a layer with time information.
package com.esri.core.map;

public interface TimeAwareLayer {
	TimeExtent getTimeExtent();

	TimeExtent getTimeInterval();

	TimeInfo getTimeInfo();

	boolean isTimeAware();

	void setTimeInterval(TimeExtent timeInterval);
}

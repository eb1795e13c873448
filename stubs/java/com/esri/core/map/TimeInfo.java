// Stand-in for the ArcGIS Runtime 10.x class TimeInfo: a layer's time information (its time extent); the stand-in reads none, so it never produces one.
package com.esri.core.map;

import java.io.Serializable;

public class TimeInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private TimeExtent timeExtent;

	public TimeExtent getTimeExtent() {
		return this.timeExtent;
	}
}

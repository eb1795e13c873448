// Stand-in for the ArcGIS Runtime 10.x class TimeExtent: a span of time; only named as a value type.
package com.esri.core.map;

import java.io.Serializable;

public class TimeExtent implements Serializable {
	private static final long serialVersionUID = 1L;
}

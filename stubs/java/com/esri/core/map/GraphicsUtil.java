// Stand-in for the ArcGIS Runtime 10.x class GraphicsUtil: graphic helpers.
package com.esri.core.map;

import com.esri.core.geometry.SpatialReference;

public class GraphicsUtil {
	/** Graphics here carry no spatial reference of their own, so this is null. */
	public static SpatialReference getSpatialReference(Graphic graphic) {
		return null;
	}
}

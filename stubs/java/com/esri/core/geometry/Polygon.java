// Stand-in for the ArcGIS Runtime 10.x class Polygon: a multipath whose paths are rings.
package com.esri.core.geometry;

public class Polygon extends MultiPath {
	private static final long serialVersionUID = 1L;

	@Override
	public Type getType() {
		return Type.POLYGON;
	}
}

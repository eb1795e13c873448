// Stand-in for the ArcGIS Runtime 10.x class Polyline: a multipath of open paths.
package com.esri.core.geometry;

public class Polyline extends MultiPath {
	private static final long serialVersionUID = 1L;

	@Override
	public Type getType() {
		return Type.POLYLINE;
	}
}

// Stand-in for the ArcGIS Runtime 10.x class MultiPoint: a set of points.
package com.esri.core.geometry;

public class MultiPoint extends MultiVertexGeometry {
	private static final long serialVersionUID = 1L;

	@Override
	public Type getType() {
		return Type.MULTIPOINT;
	}
}

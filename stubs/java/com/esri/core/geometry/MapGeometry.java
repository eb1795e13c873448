// Stand-in for the ArcGIS Runtime 10.x class MapGeometry: a geometry with its spatial reference.
package com.esri.core.geometry;

public class MapGeometry {
	private final Geometry geometry;
	private final SpatialReference spatialReference;

	public MapGeometry(Geometry geometry, SpatialReference spatialReference) {
		this.geometry = geometry;
		this.spatialReference = spatialReference;
	}

	public Geometry getGeometry() {
		return this.geometry;
	}

	public SpatialReference getSpatialReference() {
		return this.spatialReference;
	}
}

// Stand-in for the ArcGIS Runtime 10.x class IdentifyParameters: the parameters of a map service identify request.
package com.esri.core.tasks.identify;

import java.io.Serializable;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;

public class IdentifyParameters implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Unlike the ArcGIS class, this stub has no getters; IdentifyTask in the same package reads
	 * these fields directly.
	 */
	Geometry geometry;
	SpatialReference spatialReference;
	Envelope mapExtent;
	int mapWidth;
	int mapHeight;
	int dpi = 96;
	int tolerance;
	/** 0 top-most layer, 1 visible layers, 2 all layers. */
	int layerMode;
	boolean returnGeometry = true;

	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	public void setSpatialReference(SpatialReference spatialReference) {
		this.spatialReference = spatialReference;
	}

	public void setMapExtent(Envelope mapExtent) {
		this.mapExtent = mapExtent;
	}

	public void setMapWidth(int mapWidth) {
		this.mapWidth = mapWidth;
	}

	public void setMapHeight(int mapHeight) {
		this.mapHeight = mapHeight;
	}

	public void setDPI(int dpi) {
		this.dpi = dpi;
	}

	public void setTolerance(int tolerance) {
		this.tolerance = tolerance;
	}

	public void setLayerMode(int layerMode) {
		this.layerMode = layerMode;
	}

	public void setReturnGeometry(boolean returnGeometry) {
		this.returnGeometry = returnGeometry;
	}
}

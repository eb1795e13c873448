// Stand-in for the ArcGIS Runtime 10.x class IdentifyResult: one feature an identify found, with its attributes and geometry.
package com.esri.core.tasks.identify;

import java.io.Serializable;
import java.util.Map;

import com.esri.core.geometry.Geometry;

public class IdentifyResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<String, Object> attributes;
	private final Geometry geometry;

	IdentifyResult(Map<String, Object> attributes, Geometry geometry) {
		this.attributes = attributes;
		this.geometry = geometry;
	}

	public Map<String, Object> getAttributes() {
		return this.attributes;
	}

	public Geometry getGeometry() {
		return this.geometry;
	}
}

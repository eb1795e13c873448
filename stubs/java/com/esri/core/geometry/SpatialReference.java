// Stand-in for the ArcGIS Runtime 10.x class SpatialReference: a spatial reference by well-known id or text.
package com.esri.core.geometry;

import java.io.Serializable;

public class SpatialReference implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int id;
	private final String text;

	private SpatialReference(int id, String text) {
		this.id = id;
		this.text = text;
	}

	public static SpatialReference create(int wkid) {
		return new SpatialReference(wkid, null);
	}

	/** A spatial reference given by its well-known text; its id is 0. */
	public static SpatialReference create(String wktext) {
		return new SpatialReference(0, wktext);
	}

	public int getID() {
		return this.id;
	}

	public String getText() {
		return this.text;
	}
}

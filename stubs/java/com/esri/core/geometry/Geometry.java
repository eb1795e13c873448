// Stand-in for the ArcGIS Runtime 10.x class Geometry: the base of the geometry classes, with their type values.
package com.esri.core.geometry;

import java.io.Serializable;

public abstract class Geometry implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The geometry types, with the library's type values. */
	public enum Type {
		POINT(33), ENVELOPE(197), MULTIPOINT(550), POLYLINE(1607), POLYGON(1736);

		private final int value;

		Type(int value) {
			this.value = value;
		}

		public int value() {
			return this.value;
		}
	}

	public abstract Type getType();

	public abstract boolean isEmpty();

	/** Sets env to the bounding box of this geometry; an empty geometry gives an empty envelope. */
	public abstract void queryEnvelope(Envelope env);

	/** True for the type value of an area geometry (polygon or envelope). */
	public static boolean isArea(int typeValue) {
		return typeValue == Type.POLYGON.value || typeValue == Type.ENVELOPE.value;
	}
}

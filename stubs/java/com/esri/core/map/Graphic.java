// Stand-in for the ArcGIS Runtime 10.x class Graphic: a geometry with its symbol, attributes and a unique id.
package com.esri.core.map;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.esri.core.geometry.Geometry;
import com.esri.core.symbol.Symbol;

public class Graphic implements Feature, Serializable {
	private static final long serialVersionUID = 1L;
	private static final AtomicInteger NEXT_UID = new AtomicInteger(1);

	private final Geometry geometry;
	private final Symbol symbol;
	private final Map<String, Object> attributes;
	private final int uid = NEXT_UID.getAndIncrement();

	public Graphic(Geometry geometry, Symbol symbol) {
		this(geometry, symbol, null);
	}

	public Graphic(Geometry geometry, Symbol symbol, Map<String, Object> attributes) {
		this.geometry = geometry;
		this.symbol = symbol;
		this.attributes = attributes == null ? new HashMap<String, Object>() : attributes;
	}

	public Geometry getGeometry() {
		return this.geometry;
	}

	public Map<String, Object> getAttributes() {
		return this.attributes;
	}

	@Override
	public Object getAttributeValue(String name) {
		return this.attributes.get(name);
	}

	/** The id that a graphics layer knows this graphic by. */
	public int getUid() {
		return this.uid;
	}
}

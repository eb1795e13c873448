// Stand-in for the ArcGIS Runtime 10.x class UniqueValueRenderer: symbols by attribute value; the stand-in reads no value infos, so it yields no types.
package com.esri.core.renderer;

import com.esri.core.geometry.Geometry;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;

public class UniqueValueRenderer implements Renderer {
	private static final long serialVersionUID = 1L;

	/** One feature type per unique value; there are none here. */
	public FeatureType[] toTypes(Field[] fields, Geometry.Type geometryType) {
		return new FeatureType[0];
	}
}

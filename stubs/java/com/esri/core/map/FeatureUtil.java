// Stand-in for the ArcGIS Runtime 10.x class FeatureUtil: feature set helpers.
package com.esri.core.map;

import java.util.HashMap;
import java.util.Map;

public class FeatureUtil {
	/** The feature set's graphics by the integer value of their object id attribute. */
	public static Map<Integer, Graphic> getGraphicMap(FeatureSet featureSet, String objectIdField) {
		Map<Integer, Graphic> map = new HashMap<Integer, Graphic>();
		if (featureSet != null && featureSet.getGraphics() != null) {
			for (Graphic g : featureSet.getGraphics()) {
				Object id = g.getAttributeValue(objectIdField);
				if (id instanceof Number) {
					map.put(((Number) id).intValue(), g);
				}
			}
		}
		return map;
	}
}

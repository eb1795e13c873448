// Stand-in for the ArcGIS Runtime 10.x class FeatureTemplate: a template for new features (prototype attributes, drawing tool).
package com.esri.core.map;

import java.io.Serializable;
import java.util.Map;

public class FeatureTemplate implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum DRAWING_TOOL {
		NONE, POINT, LINE, POLYGON
	}

	private final String name;
	private final String description;
	private final Map<String, Object> prototype;
	private final DRAWING_TOOL drawingTool;

	public FeatureTemplate(String name, String description, Map<String, Object> prototype, DRAWING_TOOL drawingTool) {
		this.name = name;
		this.description = description;
		this.prototype = prototype;
		this.drawingTool = drawingTool;
	}

	public Map<String, Object> getPrototype() {
		return this.prototype;
	}
}

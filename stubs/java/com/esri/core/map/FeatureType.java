// Stand-in for the ArcGIS Runtime 10.x class FeatureType: a feature subtype with its id and templates.
package com.esri.core.map;

import java.io.Serializable;

public class FeatureType implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String id;
	private final FeatureTemplate[] templates;

	public FeatureType(String id, FeatureTemplate[] templates) {
		this.id = id;
		this.templates = templates;
	}

	public String getId() {
		return this.id;
	}

	public FeatureTemplate[] getTemplates() {
		return this.templates;
	}
}

// Stand-in for the ArcGIS Runtime 10.x class ClassBreaksRenderer: symbols by value ranges; the stand-in reads no breaks, so it yields no templates.
package com.esri.core.renderer;

import java.util.ArrayList;
import java.util.List;

import com.esri.core.geometry.Geometry;
import com.esri.core.map.FeatureTemplate;

public class ClassBreaksRenderer implements Renderer {
	private static final long serialVersionUID = 1L;

	/** One template per class break; there are none here. */
	public List<FeatureTemplate> toTemplates(Geometry.Type geometryType) {
		return new ArrayList<FeatureTemplate>();
	}
}

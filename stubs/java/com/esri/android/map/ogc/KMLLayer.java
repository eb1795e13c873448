// Stand-in for the ArcGIS Runtime 10.x class KMLLayer: a KML overlay, initialized when its URL answers; the stand-in reads no KML, so it has no sublayers.
package com.esri.android.map.ogc;

import com.esri.android.map.GroupLayer;
import com.esri.core.geometry.SpatialReference;

public class KMLLayer extends GroupLayer {
	public KMLLayer(String url, SpatialReference sr) {
		super(true);
		setUrl(url);
		setDefaultSpatialReference(sr);
		initLayer();
	}

	@Override
	protected void initLayer() {
		initLayerFromService(false);
	}
}

// Stand-in for the ArcGIS Runtime 10.x class ArcGISLocalTiledLayer: a base map from a tile package file, initialized when the file exists.
package com.esri.android.map.ags;

import com.esri.android.map.TiledLayer;

public class ArcGISLocalTiledLayer extends TiledLayer {
	/** url is the package's file URL (file:///…). */
	public ArcGISLocalTiledLayer(String url) {
		super(url, true);
		initLayer();
	}

	@Override
	protected void initLayer() {
		initLayerFromService(false);
	}
}

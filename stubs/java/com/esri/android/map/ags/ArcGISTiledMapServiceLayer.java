// Stand-in for the ArcGIS Runtime 10.x class ArcGISTiledMapServiceLayer: a base map from a tiled map service, initialized from the service's description.
package com.esri.android.map.ags;

import com.esri.android.map.TiledLayer;

public class ArcGISTiledMapServiceLayer extends TiledLayer {
	/** url is the map service's address (…/MapServer); the service is asked for url?f=json. */
	public ArcGISTiledMapServiceLayer(String url) {
		super(url, true);
		initLayer();
	}

	@Override
	protected void initLayer() {
		initLayerFromService(true);
	}
}

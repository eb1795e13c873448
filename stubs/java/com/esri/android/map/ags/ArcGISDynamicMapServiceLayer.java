// Stand-in for the ArcGIS Runtime 10.x class ArcGISDynamicMapServiceLayer: an overlay from a dynamic map service, initialized from the service's description.
package com.esri.android.map.ags;

import com.esri.android.map.DynamicLayer;

public class ArcGISDynamicMapServiceLayer extends DynamicLayer {
	/** url is the map service's address (…/MapServer); the service is asked for url?f=json. */
	public ArcGISDynamicMapServiceLayer(String url) {
		super(true);
		setUrl(url);
		initLayer();
	}

	@Override
	protected void initLayer() {
		initLayerFromService(true);
	}
}

// Stand-in for the ArcGIS Runtime 10.x class ArcGISPopupInfo: popup information for a service layer.
package com.esri.android.map.ags;

import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.map.popup.PopupInfo;

public class ArcGISPopupInfo extends PopupInfo {
	private static final long serialVersionUID = 1L;

	/** The description of the layer the popups belong to. */
	LayerServiceInfo layerInfo;
	private boolean webMapFeatureCollection;

	/** Popup information taking over the field infos and scales of info. */
	public ArcGISPopupInfo(PopupInfo info) {
		super(info);
	}

	public boolean isWebMapFeatureCollection() {
		return this.webMapFeatureCollection;
	}

	public void setWebMapFeatureCollection(boolean webMapFeatureCollection) {
		this.webMapFeatureCollection = webMapFeatureCollection;
	}
}

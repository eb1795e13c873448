// Stand-in for the ArcGIS Runtime 10.x interface PopupLayer: a layer that says what its popups may change.
package com.esri.android.map.popup;

import com.esri.core.map.Feature;

public interface PopupLayer {
	boolean isPopupEditable(Feature feature);

	boolean isPopupDeletable(Feature feature);

	boolean isPopupAllowGeometryUpdate(Feature feature);
}

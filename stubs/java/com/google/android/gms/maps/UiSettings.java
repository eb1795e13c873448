// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.UiSettings: the map's controls.
package com.google.android.gms.maps;

/**
 * The user interface settings of a GoogleMap.
 */
public final class UiSettings {
	private boolean myLocationButtonEnabled = true;

	UiSettings() {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}
}

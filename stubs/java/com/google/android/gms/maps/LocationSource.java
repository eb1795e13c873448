// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.LocationSource: a provider of location fixes for a map.
package com.google.android.gms.maps;

import android.location.Location;

/**
 * Gives a map the device's location. The map activates it with a listener that takes each fix,
 * and deactivates it when it no longer needs fixes.
 */
public interface LocationSource {

	/**
	 * Takes the location fixes of an activated source.
	 */
	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}

	void activate(OnLocationChangedListener listener);

	void deactivate();
}

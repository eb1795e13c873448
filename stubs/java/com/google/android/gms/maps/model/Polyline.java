// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.model.Polyline: a line on a GoogleMap.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A line that GoogleMap.addPolyline placed on a map, through the points of its options.
 */
public final class Polyline {
	private final List<LatLng> points;

	/**
	 * Made by GoogleMap.addPolyline.
	 */
	public Polyline(PolylineOptions options) {
		this.points = new ArrayList<LatLng>(options.getPoints());
	}

	public List<LatLng> getPoints() {
		return points;
	}
}

// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.model.PolylineOptions: what GoogleMap.addPolyline makes a line from.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The points, width and colour of a line to add. Each setter returns this options object, for
 * chaining.
 */
public final class PolylineOptions {
	private final List<LatLng> points = new ArrayList<LatLng>();
	private float width = 10.0f;
	private int color = 0xff000000;

	public PolylineOptions() {
	}

	public PolylineOptions add(LatLng... points) {
		Collections.addAll(this.points, points);
		return this;
	}

	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public List<LatLng> getPoints() {
		return points;
	}
}

// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.model.Marker: a marker on a GoogleMap that keeps its position and title.
package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * A marker that GoogleMap.addMarker placed on a map. It keeps its position and title after it is
 * removed from the map.
 */
public final class Marker {
	private final Collection<Marker> map;
	private final LatLng position;
	private final String title;

	/**
	 * Made by GoogleMap.addMarker; map is the map's collection of markers.
	 */
	public Marker(Collection<Marker> map, MarkerOptions options) {
		this.map = map;
		this.position = options.getPosition();
		this.title = options.getTitle();
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Takes the marker off its map.
	 */
	public void remove() {
		map.remove(this);
	}
}

// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.model.CameraPosition: where the camera looks and at which zoom.
package com.google.android.gms.maps.model;

/**
 * The camera of a map: the point at the centre of the view and the zoom level.
 */
public final class CameraPosition {
	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}

// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.model.BitmapDescriptor: the image of a marker, by resource id.
package com.google.android.gms.maps.model;

/**
 * A marker image, made by BitmapDescriptorFactory.
 */
public final class BitmapDescriptor {
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}

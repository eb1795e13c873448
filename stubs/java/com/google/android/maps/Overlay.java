// Stand-in for Google Maps API v1's com.google.android.maps.Overlay: the base of what is drawn over a MapView.
package com.google.android.maps;

/**
 * Something drawn over a MapView.
 */
public abstract class Overlay {
}

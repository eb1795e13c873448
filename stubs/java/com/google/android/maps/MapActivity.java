// Stand-in for Google Maps API v1's com.google.android.maps.MapActivity: named by MapTab only as a class literal.
package com.google.android.maps;

import android.app.Activity;

/**
 * The base of activities that show a v1 MapView.
 */
public abstract class MapActivity extends Activity {
}

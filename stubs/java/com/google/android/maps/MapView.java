// Stand-in for Google Maps API v1's com.google.android.maps.MapView: named by MapTab only as a parameter type.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * The v1 map view (no map is drawn).
 */
public class MapView extends ViewGroup {

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}
}

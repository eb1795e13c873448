// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.SupportMapFragment (support-library era, with getMap()): a fragment showing a GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A support Fragment holding one GoogleMap. Its view is an empty surface whose taps go to the map.
 */
public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	public SupportMapFragment() {
	}

	/**
	 * The map of this fragment; the same map for the fragment's whole life.
	 */
	public final GoogleMap getMap() {
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View mapView = new View(inflater.getContext());
		final GestureDetector detector = new GestureDetector(inflater.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				map.onTap(e.getX(), e.getY(), mapView.getWidth(), mapView.getHeight(),
						mapView.getResources().getDisplayMetrics().density);
				return true;
			}
		});
		mapView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return detector.onTouchEvent(event);
			}
		});
		return mapView;
	}
}

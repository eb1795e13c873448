package com.vellevan.collectlibrary.helpers;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.esri.android.map.MapOnTouchListener;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.vellevan.collectlibrary.R;

/**
 * Hosts the ArcGIS MapView of a map screen. The map is created in Web Mercator over the whole world
 * and reports its status, and that of its layers, to the host activity when the host is an
 * OnStatusChangedListener; the host adds the layers once the map is initialized. Points on the map
 * are in the map's spatial reference, lon/lat points are WGS 84 with x = longitude, y = latitude.
 */
public class ArcMapFragment extends Fragment {
	private static final int WGS84 = 4326;
	private static final int WEB_MERCATOR = 3857;
	private static final double WEB_MERCATOR_MAX = 20037508.342789244;

	private final SpatialReference lonLatReference = SpatialReference.create(WGS84);
	private final SpatialReference defaultMapReference = SpatialReference.create(WEB_MERCATOR);
	private MapView map;
	private View progress;
	private View noConnectionMessage;
	private View.OnTouchListener proxyListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.arc_fragment, container, false);
		progress = root.findViewById(R.id.map_load_progress);
		noConnectionMessage = root.findViewById(R.id.no_connection_message);
		noConnectionMessage.setVisibility(View.GONE);

		if (map == null) {
			FragmentActivity activity = getActivity();
			Envelope world = new Envelope(-WEB_MERCATOR_MAX, -WEB_MERCATOR_MAX, WEB_MERCATOR_MAX, WEB_MERCATOR_MAX);
			map = new MapView(activity, defaultMapReference, world);
			map.setOnStatusChangedListener(new OnStatusChangedListener() {
				@Override
				public void onStatusChanged(Object source, STATUS status) {
					statusChanged(source, status);
				}
			});
			// Touches go to the proxy listener first (the host stops following the GPS on a touch),
			// then to the map's own gestures.
			map.setOnTouchListener(new MapOnTouchListener(activity, map) {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (proxyListener != null) {
						proxyListener.onTouch(v, event);
					}
					return super.onTouch(v, event);
				}
			});
		}
		else {
			// a view made again for the same map: the map has been set up already
			progress.setVisibility(View.GONE);
			if (map.getParent() != null) {
				((ViewGroup) map.getParent()).removeView(map);
			}
		}
		((ViewGroup) root.findViewById(R.id.arcmap)).addView(map,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return root;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (map != null) {
			map.pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (map != null) {
			map.unpause();
		}
	}

	/**
	 * The map view; null before onCreateView and after cleanup.
	 */
	public MapView getMap() {
		return map;
	}

	/**
	 * Listener told of every touch on the map before the map handles it; null stops it.
	 */
	public void setProxyListener(View.OnTouchListener listener) {
		proxyListener = listener;
	}

	/**
	 * Releases the map and its listeners. Call once, when the host is done with the map.
	 */
	public void cleanup() {
		proxyListener = null;
		if (map != null) {
			map.setOnStatusChangedListener(null);
			map.setOnSingleTapListener(null);
			map.setOnTouchListener(null);
			map.recycle();
			map = null;
		}
	}

	/**
	 * A GPS fix in the map's spatial reference, or null without a fix.
	 */
	public Point convertToMapPoint(Location location) {
		if (location == null) {
			return null;
		}
		return convertToMapPoint(location.getLongitude(), location.getLatitude());
	}

	/**
	 * A WGS 84 position in the map's spatial reference.
	 */
	public Point convertToMapPoint(double longitude, double latitude) {
		return GeometryEngine.project(longitude, latitude, getMapSpatialReference());
	}

	/**
	 * A GPS fix as a WGS 84 point (x = longitude, y = latitude), or null without a fix.
	 */
	public Point convertToArcPoint(Location location) {
		if (location == null) {
			return null;
		}
		return new Point(location.getLongitude(), location.getLatitude());
	}

	/**
	 * A WGS 84 point (x = longitude, y = latitude) in the map's spatial reference.
	 */
	public Point arcPointToMapPoint(Point lonLatPoint) {
		return (Point) GeometryEngine.project(lonLatPoint, lonLatReference, getMapSpatialReference());
	}

	/**
	 * A map point as a WGS 84 point (x = longitude, y = latitude), or null if it cannot be projected.
	 */
	public Point mapPointToLonLatPoint(Point mapPoint) {
		try {
			return (Point) GeometryEngine.project(mapPoint, getMapSpatialReference(), lonLatReference);
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The map point under a screen point of the map view, or null without a map.
	 */
	public Point screenPointToMapPoint(float x, float y) {
		return map != null ? map.toMapPoint(x, y) : null;
	}

	/**
	 * The map point under a screen point, worked out from the visible extent and the view's size
	 * instead of asking the map; null without a map or before it has a size.
	 */
	public Point screenPointToMapPointTheLongWay(float x, float y) {
		if (map == null || map.getWidth() == 0 || map.getHeight() == 0 || map.getExtent() == null) {
			return null;
		}
		Envelope extent = new Envelope();
		map.getExtent().queryEnvelope(extent);
		double mapX = extent.getXMin() + x * extent.getWidth() / map.getWidth();
		double mapY = extent.getYMax() - y * extent.getHeight() / map.getHeight();
		return new Point(mapX, mapY);
	}

	/**
	 * The screen point of the map view over a map point, or null without a map.
	 */
	public Point mapPointToScreenPoint(Point mapPoint) {
		return map != null ? map.toScreenPoint(mapPoint) : null;
	}

	private SpatialReference getMapSpatialReference() {
		SpatialReference reference = map != null ? map.getSpatialReference() : null;
		return reference != null ? reference : defaultMapReference;
	}

	/**
	 * Hides the load progress once the map is set up, tells of a failed load without a network, and
	 * hands every status change of the map and its layers to the host.
	 */
	private void statusChanged(Object source, OnStatusChangedListener.STATUS status) {
		if (source instanceof MapView && (status == OnStatusChangedListener.STATUS.INITIALIZED
				|| status == OnStatusChangedListener.STATUS.INITIALIZATION_FAILED)) {
			progress.setVisibility(View.GONE);
		}
		if ((status == OnStatusChangedListener.STATUS.INITIALIZATION_FAILED
				|| status == OnStatusChangedListener.STATUS.LAYER_LOADING_FAILED)
				&& !WebServiceHelper.isNetworkAvailable()) {
			noConnectionMessage.setVisibility(View.VISIBLE);
		}
		FragmentActivity host = getActivity();
		if (host instanceof OnStatusChangedListener) {
			((OnStatusChangedListener) host).onStatusChanged(source, status);
		}
	}
}

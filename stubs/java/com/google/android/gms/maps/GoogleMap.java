// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.GoogleMap: a map without tiles that keeps its markers, lines, camera, type and listeners.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a SupportMapFragment. It draws nothing; it keeps what is put on it and where its
 * camera is, tells the camera listener of each move, and turns taps on its view into marker and
 * map clicks through the Web Mercator projection.
 */
public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	/**
	 * Told when the camera has moved.
	 */
	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	/**
	 * Told of a tap on the map outside any marker.
	 */
	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	/**
	 * Told of a tap on a marker; returning true stops the map's default handling.
	 */
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final UiSettings uiSettings = new UiSettings();
	/** Width of the whole world at zoom 0, in density-independent pixels. */
	private static final double WORLD_SIZE_DP = 256.0;
	/** How far from a marker's position, in density-independent pixels, a tap still hits it. */
	private static final double MARKER_HIT_DP = 24.0;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0.0, 0.0), 2.0f);
	private int mapType = MAP_TYPE_NORMAL;
	private boolean trafficEnabled;
	private LocationSource locationSource;
	private OnCameraChangeListener onCameraChangeListener;
	private OnMapClickListener onMapClickListener;
	private OnMarkerClickListener onMarkerClickListener;

	GoogleMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(markers, options);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		return polyline;
	}

	/**
	 * Removes every marker and line from the map.
	 */
	public void clear() {
		markers.clear();
		polylines.clear();
	}

	/**
	 * Moves the camera, then (on the main thread, as after an animation) tells the camera listener.
	 */
	public void animateCamera(CameraUpdate update) {
		cameraPosition = update.position;
		final CameraPosition position = cameraPosition;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (onCameraChangeListener != null) {
					onCameraChangeListener.onCameraChange(position);
				}
			}
		});
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public boolean isTrafficEnabled() {
		return trafficEnabled;
	}

	public void setTrafficEnabled(boolean enabled) {
		trafficEnabled = enabled;
	}

	/**
	 * The source of the my-location layer; null returns to the map's own. The layer is never
	 * enabled here, so the source is kept but not activated.
	 */
	public void setLocationSource(LocationSource source) {
		locationSource = source;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	/**
	 * A tap at (x, y) on the map's view of the given size: a tap near a marker goes to the marker
	 * listener (when it does not consume it the camera moves to the marker), any other to the map
	 * click listener with the point under the tap.
	 */
	void onTap(float x, float y, int width, int height, float density) {
		double worldSize = WORLD_SIZE_DP * density * Math.pow(2.0, cameraPosition.zoom);
		double centreX = worldX(cameraPosition.target, worldSize);
		double centreY = worldY(cameraPosition.target, worldSize);
		double tapX = centreX + x - width / 2.0;
		double tapY = centreY + y - height / 2.0;
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker marker = markers.get(i);
			double dx = worldX(marker.getPosition(), worldSize) - tapX;
			double dy = worldY(marker.getPosition(), worldSize) - tapY;
			if (Math.hypot(dx, dy) <= MARKER_HIT_DP * density) {
				if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
					animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), cameraPosition.zoom));
				}
				return;
			}
		}
		if (onMapClickListener != null) {
			double longitude = tapX / worldSize * 360.0 - 180.0;
			double latitude = Math.toDegrees(2.0 * Math.atan(Math.exp((0.5 - tapY / worldSize) * 2.0 * Math.PI)) - Math.PI / 2.0);
			onMapClickListener.onMapClick(new LatLng(latitude, longitude));
		}
	}

	private static double worldX(LatLng point, double worldSize) {
		return (point.longitude + 180.0) / 360.0 * worldSize;
	}

	private static double worldY(LatLng point, double worldSize) {
		double sinLat = Math.sin(Math.toRadians(point.latitude));
		return (0.5 - Math.log((1.0 + sinLat) / (1.0 - sinLat)) / (4.0 * Math.PI)) * worldSize;
	}
}

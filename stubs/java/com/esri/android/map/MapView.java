// Stand-in for the ArcGIS Runtime 10.x class MapView: a view that keeps its layers and extent, converts screen and map points, and reports taps and status; it draws nothing.
package com.esri.android.map;

import java.util.LinkedHashMap;
import java.util.Map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;

public class MapView extends ViewGroup {
	/** The native map; its handle stays 0, there is none. */
	final NativeHolder nativeHolder = new NativeHolder();
	/** Single taps from the touch listener; handed to the OnSingleTapListener. */
	TapHook z;
	/** Long presses from the touch listener, before they pan or drag a callout. */
	OnLongPressListener x;
	/** Pan mode (a long press then pans the map); never switched on here. */
	boolean s;
	/** Edge panning in pan mode. */
	boolean t;
	/** Set when the location display was started before the map was loaded. */
	boolean startPending;

	static final class NativeHolder {
		long handle;
	}

	interface TapHook {
		boolean onSingleTap(float x, float y);
	}

	private final SpatialReference spatialReference;
	private final Envelope initialExtent;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<Long, Layer> layers = new LinkedHashMap<Long, Layer>();
	private long nextLayerId = 1;
	private final Callout callout = new Callout();
	private LocationDisplayManager locationDisplayManager;
	private OnStatusChangedListener statusListener;
	private OnSingleTapListener singleTapListener;
	private boolean loaded;
	private boolean recycled;
	private double centerX;
	private double centerY;
	/** Map units (metres) per pixel. */
	private double resolution;
	/** The largest scale the map may show; 0 when there is no limit. */
	private double maxScale;

	/** A map in spatialReference, without layers, that first shows extent. */
	public MapView(Context context, SpatialReference spatialReference, Envelope extent) {
		super(context);
		this.spatialReference = spatialReference;
		this.initialExtent = extent;
		setOnTouchListener(new MapOnTouchListener(context, this));
		this.z = new TapHook() {
			@Override
			public boolean onSingleTap(float x, float y) {
				OnSingleTapListener listener = MapView.this.singleTapListener;
				if (listener != null && isLoaded()) {
					listener.onSingleTap(x, y);
					return true;
				}
				return false;
			}
		};
	}

	/** The first time the view has a size, the map shows its initial extent and reports INITIALIZED. */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (!this.loaded && !this.recycled && w > 0 && h > 0) {
			this.resolution = Math.max(this.initialExtent.getWidth() / w, this.initialExtent.getHeight() / h);
			this.centerX = this.initialExtent.getCenter().getX();
			this.centerY = this.initialExtent.getCenter().getY();
			this.loaded = true;
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					OnStatusChangedListener listener = MapView.this.statusListener;
					if (listener != null && !MapView.this.recycled) {
						listener.onStatusChanged(MapView.this, OnStatusChangedListener.STATUS.INITIALIZED);
					}
				}
			});
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(0, 0, r - l, b - t);
		}
	}

	/** The listener hears the map's status (source: the map) and that of its layers (source: the layer). */
	public void setOnStatusChangedListener(OnStatusChangedListener listener) {
		this.statusListener = listener;
	}

	void layerStatusChanged(Layer layer, OnStatusChangedListener.STATUS status) {
		OnStatusChangedListener listener = this.statusListener;
		if (listener != null) {
			listener.onStatusChanged(layer, status);
		}
	}

	public void setOnSingleTapListener(OnSingleTapListener listener) {
		this.singleTapListener = listener;
	}

	public boolean isLoaded() {
		return this.loaded && !this.recycled;
	}

	public boolean isRecycled() {
		return this.recycled;
	}

	/** The map's spatial reference once it is loaded, else null. */
	public SpatialReference getSpatialReference() {
		return isLoaded() ? this.spatialReference : null;
	}

	/** Adds the layer on top and returns its id; a layer already in the map keeps its id. */
	public long addLayer(Layer layer) {
		for (Map.Entry<Long, Layer> e : this.layers.entrySet()) {
			if (e.getValue() == layer) {
				return e.getKey();
			}
		}
		long id = this.nextLayerId++;
		this.layers.put(id, layer);
		layer.map = this;
		layer.mapHandler = this.handler;
		layer.reportLoaded();
		return id;
	}

	public void removeLayer(Layer layer) {
		if (this.layers.values().remove(layer)) {
			layer.map = null;
			layer.mapHandler = null;
		}
	}

	public Layer getLayerByID(long id) {
		return this.layers.get(id);
	}

	public LocationDisplayManager getLocationDisplayManager() {
		if (this.locationDisplayManager == null) {
			this.locationDisplayManager = new LocationDisplayManager(this);
		}
		return this.locationDisplayManager;
	}

	public Callout getCallout() {
		return this.callout;
	}

	/** The map point at a screen point in pixels; null until the map is loaded. */
	public Point toMapPoint(float screenX, float screenY) {
		if (!isLoaded()) {
			return null;
		}
		return new Point(this.centerX + (screenX - getWidth() / 2.0) * this.resolution, this.centerY - (screenY - getHeight() / 2.0) * this.resolution);
	}

	/** The screen point in pixels of a map point; null until the map is loaded. */
	public Point toScreenPoint(Point mapPoint) {
		if (!isLoaded() || mapPoint == null) {
			return null;
		}
		return new Point(getWidth() / 2.0 + (mapPoint.getX() - this.centerX) / this.resolution, getHeight() / 2.0 - (mapPoint.getY() - this.centerY)
				/ this.resolution);
	}

	public Point getCenter() {
		return new Point(this.centerX, this.centerY);
	}

	/** The visible area as a ring from the upper left corner, clockwise; empty until the map is loaded. */
	public Polygon getExtent() {
		Polygon extent = new Polygon();
		if (isLoaded()) {
			extent.startPath(toMapPoint(0, 0));
			extent.lineTo(toMapPoint(getWidth(), 0));
			extent.lineTo(toMapPoint(getWidth(), getHeight()));
			extent.lineTo(toMapPoint(0, getHeight()));
		}
		return extent;
	}

	public double getMaxScale() {
		return this.maxScale;
	}

	/** Centres the map at the point; there is no animation. */
	public void centerAt(Point point, boolean animated) {
		if (point != null && !point.isEmpty()) {
			this.centerX = point.getX();
			this.centerY = point.getY();
		}
	}

	/** Centres the map at the point and zooms in by factor (a factor below 1 zooms out). */
	public void zoomTo(Point point, float factor) {
		centerAt(point, false);
		if (factor > 0) {
			this.resolution /= factor;
		}
	}

	/** Centres the map at the point with a resolution in map units per pixel (kept when not positive). */
	public void zoomToResolution(Point point, double resolution) {
		centerAt(point, false);
		if (resolution > 0) {
			this.resolution = resolution;
		}
	}

	public void zoomout() {
		this.resolution *= 2;
	}

	/** Pauses rendering; the stand-in renders nothing, so there is nothing to pause. */
	public void pause() {
	}

	public void unpause() {
	}

	/** Releases the map: its layers leave it and it is no longer loaded. */
	public void recycle() {
		this.recycled = true;
		for (Layer layer : this.layers.values()) {
			layer.map = null;
			layer.mapHandler = null;
		}
		this.layers.clear();
	}

	/** Zooms by factor keeping the map point under the screen point (sx, sy) in place. */
	private void zoomAround(float sx, float sy, double factor) {
		Point anchor = toMapPoint(sx, sy);
		if (anchor != null && factor > 0 && !Double.isInfinite(factor)) {
			this.resolution /= factor;
			this.centerX = anchor.getX() - (sx - getWidth() / 2.0) * this.resolution;
			this.centerY = anchor.getY() + (sy - getHeight() / 2.0) * this.resolution;
		}
	}

	/** A gesture starts or stops moving the map; nothing is drawn, so nothing changes. */
	void a(boolean moving) {
	}

	/** Double tap: zooms in twice around the tapped point. */
	void a(float x, float y) {
		zoomAround(x, y, 2);
	}

	/** Two pointers went down; the moves carry their own scale factors. */
	void a(float x0, float y0, float x1, float y1) {
	}

	/** Drag: the map follows the finger from one point to the next. */
	void a(float fromX, float fromY, float toX, float toY, boolean finished) {
		if (isLoaded()) {
			this.centerX -= (toX - fromX) * this.resolution;
			this.centerY += (toY - fromY) * this.resolution;
		}
	}

	/** Pinch ended with a last scale factor around the pointers' midpoint. */
	void a(float x0, float y0, float x1, float y1, float factor) {
		zoomAround((x0 + x1) / 2, (y0 + y1) / 2, factor);
	}

	/** Pinch moved: zooms by factor around the pointers' midpoint; the map is not rotated. */
	void a(float x0, float y0, float x1, float y1, float factor, double rotation, boolean zoomOnly) {
		zoomAround((x0 + x1) / 2, (y0 + y1) / 2, factor);
	}

	/** Fling: the map has no inertia, the drag already moved it. */
	void a(MotionEvent from, MotionEvent to, float velocityX, float velocityY, boolean finished) {
	}

	/** Pan mode ended; pan mode is never on here. */
	void b() {
	}

	/** Pan mode moved to a screen point; pan mode is never on here. */
	void c(float x, float y) {
	}
}

// Stand-in for the ArcGIS Runtime 10.x class Layer: a map layer with its URL, name, visibility, scales and status; it has no native layer.
package com.esri.android.map;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import android.os.Handler;
import android.os.Looper;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.io.handler.ServiceContext;
import com.esri.core.internal.tasks.ags.ServiceInfoTask;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.popup.PopupInfo;

public abstract class Layer {
	/** Background threads for service requests, shared by all layers. */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "map-layer");
			t.setDaemon(true);
			return t;
		}
	});

	/** Always 0: there is no native layer. */
	protected long nativeHandle;
	protected UserCredentials credentials;
	protected Object serviceInfo;
	/** The handler of the map the layer is in. */
	Handler mapHandler;
	/** Set by the native map surface, which the stand-in map never creates. */
	MapSurface mapSurface;
	/** The native extent of the native layer; never set. */
	NativeEnvelopeRef m;

	static final class NativeEnvelopeRef {
		long l;
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** The map the layer was added to; null when it is in none. */
	MapView map;
	private String url;
	private String name;
	private boolean visible = true;
	private volatile OnStatusChangedListener statusListener;
	private boolean initialized;
	private boolean loadedReported;
	private SpatialReference defaultSpatialReference;
	private Envelope fullExtent;
	private double minScale;
	private double maxScale;
	private float dpi;
	private float renderPixelsPerInch;
	private boolean renderNativeResolution;
	private Map<Integer, ArcGISPopupInfo> popupInfos = new HashMap<Integer, ArcGISPopupInfo>();

	/** Subclasses that can start at once call initLayer at the end of their constructors. */
	public Layer(boolean initLayer) {
	}

	/** The native layer; there is none, so 0. */
	protected long create() {
		return 0;
	}

	/** Marks the layer initialized and reports INITIALIZED (then LAYER_LOADED when it is already in a map). */
	protected void initLayer() {
		this.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				markInitialized();
			}
		});
	}

	private void markInitialized() {
		if (!this.initialized) {
			this.initialized = true;
			changeStatus(STATUS.INITIALIZED);
			reportLoaded();
		}
	}

	/**
	 * Asks the layer's service for its description off the main thread, then initializes the
	 * layer. With json, the answer must be a JSON object without an error; it may give the
	 * spatial reference and the tile dpi. A file URL only has to name an existing file. Any
	 * failure reports INITIALIZATION_FAILED.
	 */
	protected void initLayerFromService(final boolean json) {
		final String serviceUrl = getUrl();
		EXECUTOR.submit(new Runnable() {
			@Override
			@SuppressWarnings("unchecked")
			public void run() {
				boolean ok = false;
				try {
					if (serviceUrl.startsWith("file:")) {
						ok = new File(serviceUrl.substring(5).replaceFirst("^//", "")).exists();
					} else {
						Map<String, String> params = new HashMap<String, String>();
						if (json) {
							params.put("f", "json");
						}
						InputStream in = HttpRequestHandler.openInputStream(serviceUrl, params, ServiceContext.create(serviceUrl, Layer.this.credentials));
						try {
							Object answer = json ? JsonUtil.readValue(JsonUtil.parserFromStream(in)) : null;
							ok = !json || (answer instanceof Map && !((Map<String, Object>) answer).containsKey("error"));
							if (json && ok) {
								readServiceInfo((Map<String, Object>) answer);
							}
						} finally {
							in.close();
						}
					}
				} catch (Exception e) {
					ok = false;
				}
				final boolean success = ok;
				Layer.this.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (success) {
							markInitialized();
						} else {
							changeStatus(STATUS.INITIALIZATION_FAILED);
						}
					}
				});
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void readServiceInfo(Map<String, Object> info) {
		Object sr = info.get("spatialReference");
		if (sr instanceof Map && ((Map<String, Object>) sr).get("wkid") instanceof Number) {
			setDefaultSpatialReference(SpatialReference.create(((Number) ((Map<String, Object>) sr).get("wkid")).intValue()));
		}
		Object tileInfo = info.get("tileInfo");
		if (tileInfo instanceof Map && ((Map<String, Object>) tileInfo).get("dpi") instanceof Number) {
			this.dpi = ((Number) ((Map<String, Object>) tileInfo).get("dpi")).floatValue();
		}
	}

	/** Reports LAYER_LOADED once the layer is both initialized and in a map. */
	void reportLoaded() {
		if (this.initialized && this.map != null && !this.loadedReported) {
			this.loadedReported = true;
			changeStatus(STATUS.LAYER_LOADED);
		}
	}

	/** Tells the status listener, and the listener of the map the layer is in, on the main thread. */
	protected void changeStatus(final STATUS status) {
		this.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				OnStatusChangedListener listener = Layer.this.statusListener;
				if (listener != null) {
					listener.onStatusChanged(Layer.this, status);
				}
				MapView inMap = Layer.this.map;
				if (inMap != null) {
					inMap.layerStatusChanged(Layer.this, status);
				}
			}
		});
	}

	/** Called by the native map when the layer's spatial reference is checked; there is no native map. */
	protected void updateSpatialReferenceStatus(int status) {
	}

	protected LayerServiceInfo loadServiceInfo(ServiceInfoTask task) throws Exception {
		return task.execute();
	}

	protected ExecutorService getServiceExecutor() {
		return EXECUTOR;
	}

	protected ExecutorService getPoolExecutor() {
		return EXECUTOR;
	}

	public void setOnStatusChangedListener(OnStatusChangedListener listener) {
		this.statusListener = listener;
	}

	public boolean isInitialized() {
		return this.initialized;
	}

	public String getUrl() {
		return this.url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	protected int getUrlHashCode() {
		return this.url == null ? 0 : this.url.hashCode();
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isVisible() {
		return this.visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public UserCredentials getCredentials() {
		return this.credentials;
	}

	protected void setCredentials(UserCredentials credentials) {
		this.credentials = credentials;
	}

	public SpatialReference getDefaultSpatialReference() {
		return this.defaultSpatialReference;
	}

	protected void setDefaultSpatialReference(SpatialReference sr) {
		this.defaultSpatialReference = sr;
	}

	/** The map's spatial reference when the layer is in a map, else the layer's own. */
	public SpatialReference getSpatialReference() {
		return this.map != null && this.map.getSpatialReference() != null ? this.map.getSpatialReference() : this.defaultSpatialReference;
	}

	public Envelope getFullExtent() {
		return this.fullExtent;
	}

	protected void setFullExtent(Envelope extent) {
		this.fullExtent = extent;
	}

	/** The visible extent of the map the layer is in; null when it is in none. */
	public Polygon getExtent() {
		return this.map == null ? null : this.map.getExtent();
	}

	/** The size of the map the layer is in, in pixels; 0 when it is in none. */
	public int getWidth() {
		return this.map == null ? 0 : this.map.getWidth();
	}

	public int getHeight() {
		return this.map == null ? 0 : this.map.getHeight();
	}

	public double getMinScale() {
		return this.minScale;
	}

	public double getMaxScale() {
		return this.maxScale;
	}

	protected void initializeMinMaxScale(double minScale, double maxScale) {
		this.minScale = minScale;
		this.maxScale = maxScale;
	}

	/** The dpi of the layer's tiles as its service gives it; 0 when unknown. */
	public float getDpi() {
		return this.dpi;
	}

	public void setRenderPixelsPerInch(float renderPixelsPerInch) {
		this.renderPixelsPerInch = renderPixelsPerInch;
	}

	public boolean isRenderNativeResolution() {
		return this.renderNativeResolution;
	}

	public void setRenderNativeResolution(boolean renderNativeResolution) {
		this.renderNativeResolution = renderNativeResolution;
	}

	public PopupInfo getPopupInfo(int layerId) {
		return this.popupInfos.get(layerId);
	}

	public void setPopupInfos(Map<Integer, ArcGISPopupInfo> popupInfos) {
		this.popupInfos = popupInfos == null ? new HashMap<Integer, ArcGISPopupInfo>() : popupInfos;
	}

	/** Takes the layer out of its map and stops its status reports. */
	public void recycle() {
		if (this.map != null) {
			this.map.removeLayer(this);
		}
		this.statusListener = null;
	}
}

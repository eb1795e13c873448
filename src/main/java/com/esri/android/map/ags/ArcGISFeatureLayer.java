/*
 * Loads a feature layer's description either from a feature service URL or from JSON plus an
 * in-memory feature set, then keeps the layer's graphics in step with the service through a sync
 * policy chosen by MODE. Initialization runs on the service executor: initLayer fills layerInfo,
 * the renderer, templates and editing flags, creates the policy and calls tryInitialUpdate, which
 * starts the first fetch only once updateSpatialReferenceStatus has also called it. Queries pass
 * through prepareQuery and are answered either from the native graphics store or by a QueryTask,
 * and a FeatureSetCallback merges results into the layer by reset, insert, update or selection.
 * Edits and attachment calls are posted to the service, and successful edits are mirrored into the
 * local graphics. The selectedIds, persistedIds and hiddenIds lists key state by object id so that
 * selection, persistence and hiding survive refetches.
 */
package com.esri.android.map.ags;

import android.util.Log;
import android.webkit.MimeTypeMap;

import com.esri.android.io.RendererUtil;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.popup.PopupLayer;
import com.esri.core.ags.LayerServiceCapabilities;
import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.io.handler.ServiceContext;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ags.AddAttachmentTask;
import com.esri.core.internal.tasks.ags.DeleteAttachmentsTask;
import com.esri.core.internal.tasks.ags.AttachmentParams;
import com.esri.core.internal.tasks.ags.QueryAttachmentsTask;
import com.esri.core.internal.tasks.ags.ApplyEditsTask;
import com.esri.core.internal.tasks.ags.query.QueryTask;
import com.esri.core.internal.tasks.ags.query.QueryParams;
import com.esri.core.internal.tasks.ags.ApplyEditsParams;
import com.esri.core.internal.tasks.ags.ServiceInfoTask;
import com.esri.core.internal.tasks.ags.RequestOptions;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.DrawingInfo;
import com.esri.core.map.EditFieldsInfo;
import com.esri.core.map.EditInfo;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureEditResult;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.FeatureUtil;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.map.GraphicsUtil;
import com.esri.core.map.OwnershipBasedAccessControlForFeatures;
import com.esri.core.map.TimeAwareLayer;
import com.esri.core.map.TimeExtent;
import com.esri.core.map.TimeInfo;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.renderer.ClassBreaksRenderer;
import com.esri.core.renderer.Renderer;
import com.esri.core.renderer.SimpleRenderer;
import com.esri.core.renderer.UniqueValueRenderer;
import com.esri.core.internal.util.ArrayUtil;
import com.esri.core.internal.util.DateUtil;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.Symbol;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.ags.query.Query;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Layer for displaying features from an ArcGIS feature service or from a feature collection. Features are fetched in
 * SNAPSHOT, ONDEMAND or SELECTION mode, can be edited with applyEdits and can have attachments.
 */
public class ArcGISFeatureLayer extends GraphicsLayer implements PopupLayer, TimeAwareLayer {
	/**
	 * Tells applySelection how to combine a result with the current selection: NEW clears the
	 * selection first, ADD keeps it, and SUBTRACT unselects matches or, in SELECTION mode, removes
	 * them.
	 */
	public static enum SELECTION_METHOD {
		ADD, NEW, SUBTRACT
	}

	/**
	 * initLayer picks the sync policy from this: SNAPSHOT fetches every feature with SyncPolicy,
	 * ONDEMAND fetches a buffered view envelope with OnDemandSyncPolicy, and SELECTION uses
	 * SelectionSyncPolicy, which never fetches.
	 */
	public static enum MODE {
		SNAPSHOT, ONDEMAND, SELECTION
	}

	/**
	 * Construction settings that the constructors copy field by field into layerOptions; the
	 * caller's instance is not kept, and outFields go through setOutFields so the object id field
	 * can be appended.
	 */
	public static class Options {
		public ArcGISFeatureLayer.MODE mode;
		/**
		 * Generalization tolerance that prepareQuery adds to queries only when it is above zero
		 * and the layer does not support editing.
		 */
		public double maxAllowableOffset;
		public String[] outFields;

		public Options() {
			this.mode = ArcGISFeatureLayer.MODE.SNAPSHOT;
			this.maxAllowableOffset = 0.0D;
			this.outFields = null;
		}
	}

	/**
	 * Per-feature answer built by getEditCapabilities; all three flags start true and only that
	 * method clears them.
	 */
	public static class EditCapabilities {
		boolean canCreate = true;

		boolean canUpdate = true;

		boolean canDelete = true;

		public boolean isCreate() {
			return this.canCreate;
		}

		public boolean isUpdate() {
			return this.canUpdate;
		}

		public boolean isDelete() {
			return this.canDelete;
		}
	}

	private static final String MIN_SERVER_VERSION = "10.0";

	/**
	 * Features handed to the feature-collection constructor; initLayer loads them through
	 * resetGraphics and then sets this to null, so it is non-null only before that point.
	 */
	volatile FeatureSet featureCollection = null;

	/**
	 * Futures of service queries submitted with ignoreCompletion true; weak references let
	 * finished futures be collected, and cancelPendingQueries interrupts the ones still reachable
	 * before each new sync.
	 */
	final transient ConcurrentLinkedQueue<WeakReference<Future<FeatureSet>>> pendingQueries = new ConcurrentLinkedQueue();

	LayerServiceInfo layerInfo = null;

	/**
	 * Full extent projected into the map's spatial reference; getProjectedExtent fills it once and
	 * reuses it afterwards.
	 */
	Envelope cachedExtent = null;

	/**
	 * Time filter that prepareQuery applies to queries on time-aware layers; changed through
	 * setTimeInterval.
	 */
	private TimeExtent timeInterval;

	/**
	 * Buffered envelope of the latest ONDEMAND fetch, copied here by OnDemandSyncPolicy so that
	 * isZoomedEnough can compare the view against it.
	 */
	Envelope lastEnvelope = null;

	/**
	 * Set by FeatureSetCallback from every result's exceeded-transfer-limit flag;
	 * isEnvelopeCovered uses it to decide whether the cached buffer still counts as covering the
	 * view.
	 */
	boolean lastQueryExceededLimit = false;

	/**
	 * Changed only through setRequeryIfExceededTransferLimit; when true, a view still inside the
	 * buffer triggers a new fetch if the last result was truncated.
	 */
	boolean requeryIfExceededTransferLimit = false;

	/**
	 * Fraction of the last fetched envelope's width or height below which the view counts as
	 * zoomed in far enough to refetch; with 0.1 and a buffer 5000 units wide, a view narrower than
	 * 500 triggers a sync.
	 */
	double constraintFactor = 0.1D;

	final Options layerOptions = new Options();

	/**
	 * Extra where clause that prepareQuery puts in front of each query's own where with AND;
	 * changing it after initialization marks the sync policy dirty.
	 */
	String definitionExpression = null;

	/**
	 * Definition expression reported by the service, kept for callers; prepareQuery uses only
	 * definitionExpression, not this value.
	 */
	String defaultDefinitionExpression = null;

	/**
	 * Volatile because the expiration timer thread reads it; refreshFeatures passes it on to
	 * syncWithServer.
	 */
	volatile boolean autoRefreshOnExpiration = false;

	/**
	 * True when the service reports the layer type as table, compared without regard to case.
	 */
	boolean tableMode = false;

	/**
	 * Taken from the service capabilities and forced false in feature-collection mode; while it is
	 * true, prepareQuery leaves maxAllowableOffset off queries.
	 */
	boolean editingSupported = false;

	boolean allowGeometryUpdates = true;

	/**
	 * Seconds between timed refreshes; zero or less means no timer is running.
	 */
	int expirationInterval = 0;

	/**
	 * Attribute that holds each feature's object id; it stays empty until initLayer reads it from
	 * layerInfo, and every id-keyed list and map in this class depends on it.
	 */
	volatile String objectIdField = "";

	/**
	 * Object ids, not graphic ids, of selected features; resetGraphics keeps these graphics even
	 * when a refetch no longer returns them.
	 */
	ArrayList<Integer> selectedIds = new ArrayList<Integer>();

	/**
	 * Object ids marked through setPersistedGraphics; like selected ones, resetGraphics does not
	 * delete them.
	 */
	ArrayList<Integer> persistedIds = new ArrayList<Integer>();

	/**
	 * Object ids hidden through setGraphicVisible; resetGraphics hides them again after each
	 * refetch by looking them up in the id map taken before the update.
	 */
	ArrayList<Integer> hiddenIds = new ArrayList<Integer>();

	EditFieldsInfo editFieldsInfo = null;

	OwnershipBasedAccessControlForFeatures ownershipAccessControl = null;

	private boolean useAdvancedSymbols = false;

	/**
	 * Initialization handshake: 0 at start, 1 after the first of the two tryInitialUpdate calls, 2
	 * after both, and -1 after a failed initialization; updateIfNeeded does nothing unless the
	 * value is 2.
	 */
	final AtomicInteger initState = new AtomicInteger(0);

	/**
	 * Created in initLayer according to the mode and null before that, which is why updateIfNeeded
	 * checks for null and other callers check isInitialized first.
	 */
	SyncPolicy syncPolicy = null;

	/**
	 * Multiplier applied to the view's width and height to get the ONDEMAND fetch envelope; a
	 * value of 1 or less turns buffering off.
	 */
	double bufferFactor = 3.0D;

	Timer expirationTimer;

	/**
	 * Overrides parsed from the constructor's layerDefinition JSON; initLayer merges their
	 * definition expression, renderer and scales into the fetched layerInfo and then drops them.
	 */
	private LayerServiceInfo pendingServiceInfo = null;
	/**
	 * True only for the constructors that take a FeatureSet; in that mode layerInfo comes from
	 * JSON instead of the service, and the service operations throw UnsupportedOperationException.
	 */
	final boolean featureCollectionMode;

	/**
	 * setupLayer(true) queues initLayer on the service executor, so the layer is not initialized
	 * yet when the constructor returns.
	 */
	public ArcGISFeatureLayer( String url, MODE mode,  UserCredentials credentials) {
		super(false);

		featureCollectionMode = false;
		setUrl(url);
		this.layerOptions.mode = mode;
		this.renderingMode = RenderingMode.STATIC;
		setCredentials(credentials);
		setupLayer(true);
	}
	
	/**
	 * outFields are set before the object id field is known, so initLayer calls setOutFields again
	 * later to append that field.
	 */
	public ArcGISFeatureLayer( String url,  Options layerOption) {
		super(false);

		this.featureCollectionMode = false;

		setUrl(url);
		this.renderingMode = RenderingMode.STATIC;
		if (layerOption != null) {
			this.layerOptions.maxAllowableOffset = layerOption.maxAllowableOffset;
			this.layerOptions.mode = layerOption.mode;
			setOutFields(layerOption.outFields);
		}
		setupLayer(true);
	}

	/**
	 * rmode replaces the static rendering mode used by the shorter constructors, and
	 * useAdvancedSymbols makes initLayer ask the service for advanced symbols.
	 */
	public ArcGISFeatureLayer( String url,  Options layerOption,  UserCredentials credentials,
			 boolean useAdvancedSymbols, RenderingMode rmode) {
		super(false);

		
		this.useAdvancedSymbols = useAdvancedSymbols;
		this.featureCollectionMode = false;
		this.renderingMode = rmode;
		setUrl(url);
		if (layerOption != null) {
			this.layerOptions.maxAllowableOffset = layerOption.maxAllowableOffset;
			this.layerOptions.mode = layerOption.mode;
			setOutFields(layerOption.outFields);
		}
		setCredentials(credentials);
		setupLayer(true);
	}

	/**
	 * The optional JSON is parsed into pendingServiceInfo right away, so bad JSON is caught here:
	 * initState becomes -1 and an error status is reported instead of an exception reaching the
	 * caller.
	 */
	public ArcGISFeatureLayer( String url,  String layerDefinition,  MODE mode, boolean initLayer,
			 UserCredentials credentials, boolean useAdvancedSymbols, RenderingMode rmode) {
		super(false);

		this.featureCollectionMode = false;
		this.useAdvancedSymbols = useAdvancedSymbols;
		setUrl(url);
		this.layerOptions.mode = mode;
		this.renderingMode = rmode;
		this.credentials = credentials;
		try {
			if (layerDefinition != null) {
				this.pendingServiceInfo = LayerServiceInfo.fromJson(JsonUtil.createParser(layerDefinition));
			}
			setupLayer(initLayer);
		} catch (Exception ex) {
			this.initState.set(-1);
			Log.e("ArcGIS", "Failed to initialize the ArcGISFeatureLayer.", ex);
			if ((ex instanceof EsriSecurityException)) {
				changeStatus(OnStatusChangedListener.STATUS.fromInt(((EsriSecurityException) ex).getCode()));
			} else {
				changeStatus(OnStatusChangedListener.STATUS.fromInt(-1004));
			}
		}
	}

	public ArcGISFeatureLayer( String url,  Options layerOption,  UserCredentials credentials)
	  {
	    this(url, layerOption, credentials, false);
	  }
	
	public ArcGISFeatureLayer( String url,  Options layerOption,  UserCredentials credentials, boolean useAdvancedSymbols)
	  {
	    this(url, layerOption, credentials, useAdvancedSymbols, RenderingMode.STATIC);
	  }
	  
	  /**
	   * Delegates with a null layer definition and immediate initialization; the shorthand
	   * constructors below fill in null credentials, no advanced symbols and static rendering in
	   * the same way.
	   */
	  public ArcGISFeatureLayer( String url,  MODE mode)
	  {
	    this(url, null, mode, true);
	  }

	  public ArcGISFeatureLayer( String url,  String layerDefinition,  MODE mode)
	  {
	    this(url, layerDefinition, mode, true);
	  }

	  public ArcGISFeatureLayer( String url,  String layerDefinition,  MODE mode, boolean initLayer)
	  {
	    this(url, layerDefinition, mode, initLayer, null, false);
	  }

	  public ArcGISFeatureLayer(String url,  String layerDefinition,  MODE mode,
	      boolean initLayer,  UserCredentials credentials)
	  {
	    this(url, layerDefinition, mode, initLayer, credentials, false);
	  }
	  
	  public ArcGISFeatureLayer(String url,  String layerDefinition,  MODE mode,
		      boolean initLayer,  UserCredentials credentials, boolean useAdvancedSymbols)
		  {
			 this(url, layerDefinition, mode, initLayer, credentials, useAdvancedSymbols, RenderingMode.STATIC);
		  }

	/**
	 * Feature-collection constructor with no definition override; initialization starts
	 * immediately.
	 */
	public ArcGISFeatureLayer( String layerDefinition, FeatureSet featureCollection,
			 Options layerOption) {
		this(layerDefinition, null, featureCollection, layerOption, true);
	}

	/**
	 * Builds layerInfo from layerDef, then parses layerDefinitionOverride on top of it with the
	 * first result as its base; the features themselves are loaded later by initLayer, not here.
	 */
	public ArcGISFeatureLayer( String layerDef,  String layerDefinitionOverride,
			 FeatureSet featureCollection,  Options layerOption,  boolean initLayer) {
		super(false);

		this.featureCollectionMode = true;
		this.renderingMode = RenderingMode.STATIC;
		this.featureCollection = featureCollection;

		Log.d("ArcGIS.LifeCycle", "->FeatureCollectionMode");
		if (layerOption != null) {
			this.layerOptions.maxAllowableOffset = layerOption.maxAllowableOffset;
			this.layerOptions.mode = layerOption.mode;
			setOutFields(layerOption.outFields);
		}
		try {
			if (layerDef != null) {
				this.layerInfo = LayerServiceInfo.fromJson(JsonUtil.createParser(layerDef));
			}
			
			if (layerDefinitionOverride != null) {
				layerInfo = LayerServiceInfo.fromJson(JsonUtil.createParser(layerDefinitionOverride),
							this.layerInfo);
			}
			setupLayer(initLayer);
		} catch (Exception ex) {
			this.initState.set(-1);
			Log.e("ArcGIS", "Failed to initialize the ArcGISFeatureLayer.", ex);
			if ((ex instanceof EsriSecurityException)) {
				changeStatus(OnStatusChangedListener.STATUS.fromInt(((EsriSecurityException) ex).getCode()));
			} else {
				changeStatus(OnStatusChangedListener.STATUS.fromInt(-1004));
			}
		}
	}

	/**
	 * Creates the native handle only once. A rejected submission is swallowed and leaves the layer
	 * uninitialized, and a zero handle reports an error status instead of queuing initLayer.
	 */
	private void setupLayer(boolean initLayer) {
		if (this.nativeHandle == 0L) {
			this.nativeHandle = create();
		}

		if (this.nativeHandle != 0L) {
			if (initLayer) {
				try {
					getServiceExecutor().submit(new Runnable() {
						public void run() {
							ArcGISFeatureLayer.this.initLayer();
						}
					});
				} catch (RejectedExecutionException ignored) {
				}
			}
		} else {
			Log.d("ArcGIS.LifeCycle", "XXX FeatureLayer initLayer->failed");
			changeStatus(OnStatusChangedListener.STATUS.fromInt(-1004));
		}
	}

	/**
	 * Runs on a worker thread. The compare-and-set lets a layer that failed (-1) start again from
	 * 0 without disturbing a handshake that is already under way.
	 */
	protected void initLayer() {
		this.initState.compareAndSet(-1, 0);
		try {
			Log.d("ArcGIS.LifeCycle", ">>>>FeatureLayer initLayer");
			if (this.useAdvancedSymbols) {
				RequestOptions request = new RequestOptions();
				request.setUseAdvancedSymbols(true);
				// In feature-collection mode layerInfo was parsed by the constructor, so the
				// ternary makes no service request.
				this.layerInfo = (this.featureCollectionMode ? this.layerInfo : loadServiceInfo(new ServiceInfoTask(
						request, getUrl(), this.credentials)));
			} else {
				this.layerInfo = (this.featureCollectionMode ? this.layerInfo : loadServiceInfo(new ServiceInfoTask(
						getUrl(), this.credentials)));
			}
			if (this.layerInfo == null) {
				throw new Exception("Failed to retrieve layer info.");
			}
			// Overrides from the constructor's JSON win over the service: the definition
			// expression and renderer replace the service's, while scales are applied only when
			// they are positive.
			if (this.pendingServiceInfo != null) {
				if (this.pendingServiceInfo.getDefinitionExpression() != null) {
					setDefinitionExpression(this.pendingServiceInfo.getDefinitionExpression());
				}
				if (this.pendingServiceInfo.getDrawingInfo() != null) {
					if (this.layerInfo.getDrawingInfo() == null) {
						this.layerInfo.setDrawingInfo(this.pendingServiceInfo.getDrawingInfo());
					} else {
						this.layerInfo.getDrawingInfo().setRenderer(
								this.pendingServiceInfo.getDrawingInfo().getRenderer());
					}
				}
				if (this.pendingServiceInfo.getMinScale() > 0.0D) {
					this.layerInfo.setMinScale(this.pendingServiceInfo.getMinScale());
				}
				if (this.pendingServiceInfo.getMaxScale() > 0.0D) {
					this.layerInfo.setMaxScale(this.pendingServiceInfo.getMaxScale());
				}
				this.pendingServiceInfo = null;
			}
			if (this.layerInfo.getDrawingInfo() != null) {
				// Passes the service field list to the renderer before that renderer is installed
				// further down.
				RendererUtil.applyFields(this.layerInfo.getDrawingInfo().getRenderer(), this.layerInfo.getFields());
			}

			Log.d("ArcGIS.LifeCycle", "<<< FeatureLayer LayerInfo");
			// A name the caller already set is kept; only a null or empty name takes the service's
			// name.
			if ((getName() == null) || (getName().length() < 1)) {
				setName(this.layerInfo.getName());
			}
			initializeMinMaxScale(this.layerInfo.getMinScale(), this.layerInfo.getMaxScale());
			this.objectIdField = (this.layerInfo == null ? "" : this.layerInfo.getObjectIdField());
			// Runs setOutFields again now that objectIdField is known, so the id field is appended
			// unless outFields already hold it or '*'.
			if ((this.layerOptions.outFields != null) && (this.objectIdField != null)
					&& (this.objectIdField.length() > 0)) {
				setOutFields(this.layerOptions.outFields);
			}
			MapGeometry extent = this.layerInfo.getExtent();
			// A feature collection without an extent gets an empty envelope in the first feature's
			// spatial reference, so the default spatial reference can still be set.
			if ((this.layerInfo.getExtent() == null) && (this.featureCollection != null)) {
				Graphic[] fsGraphics = this.featureCollection.getGraphics();
				if ((fsGraphics != null) && (fsGraphics.length > 0)) {
					SpatialReference sr = GraphicsUtil.getSpatialReference(fsGraphics[0]);
					if (sr != null) {
						extent = new MapGeometry(new Envelope(), sr);
						this.layerInfo.setExtent(extent);
					}
				}
			}
			if (extent != null) {
				setFullExtent((Envelope) extent.getGeometry());
				setDefaultSpatialReference(extent.getSpatialReference());
			}
			this.defaultDefinitionExpression = this.layerInfo.getDefinitionExpression();
			DrawingInfo drawingInfo = this.layerInfo.getDrawingInfo();
			// The service renderer is installed only if none is set yet, and initTemplates has to
			// run after this because it derives templates from the renderer.
			if ((drawingInfo != null) && (getRenderer() == null)) {
				setRenderer(drawingInfo.getRenderer());
			}
			initTemplates();

			Geometry.Type geometryType = this.layerInfo.getGeometryType();
			this.allowGeometryUpdates = this.layerInfo.isAllowGeometryUpdates();
			if (this.layerInfo.getType() != null) {
				this.tableMode = "table".equalsIgnoreCase(this.layerInfo.getType());
			}
			this.editFieldsInfo = this.layerInfo.getEditFieldsInfo();
			this.ownershipAccessControl = this.layerInfo.getOwnershipBasedAccessControlForFeatures();
			// A String serviceInfo inherited from the base layer is taken as a capabilities string
			// and replaces the service's capabilities.
			if ((this.serviceInfo != null) && ((this.serviceInfo instanceof String))) {
				this.layerInfo.setCapabilities((String) this.serviceInfo);
			}
			if (this.layerInfo.getCapabilities() != null) {
				this.editingSupported = this.layerInfo.getCapabilities().isEditingSupported();
				if ((this.editingSupported) && (this.featureCollectionMode)) {
					this.editingSupported = false;
				}
			}
			// Fallback renderer chosen by geometry type when the service provided none; other
			// geometry types stay without a renderer.
			if (getRenderer() == null) {
				if (Geometry.Type.POLYGON == geometryType) {
					SimpleFillSymbol fillSymbol = new SimpleFillSymbol(1677721600);
					fillSymbol.setOutline(new SimpleLineSymbol(-16777216, 2.0F));
					setRenderer(new SimpleRenderer(fillSymbol));
				} else if (Geometry.Type.POLYLINE == geometryType) {
					setRenderer(new SimpleRenderer(new SimpleLineSymbol(-65536, 1.0F)));
				} else if (Geometry.Type.POINT == geometryType) {
					setRenderer(new SimpleRenderer(new SimpleMarkerSymbol(-16776961, 5, SimpleMarkerSymbol.STYLE.SQUARE)));
				}
			}
			// A feature collection must already be in the map's spatial reference, otherwise
			// initialization fails. The features are loaded once, visibility is applied from their
			// attributes, and the set is released.
			if ((this.featureCollectionMode) && (this.featureCollection != null)) {
				Log.d("ArcGIS.LifeCycle", ">>> FeatureCollection");
				if ((this.featureCollection.getSpatialReference() != null) && (getSpatialReference() != null)
						&& (!JsonUtil.isSameSpatialReference(this.featureCollection.getSpatialReference(),
								getSpatialReference()))) {
					throw new UnsupportedOperationException("The Feature collection need to be projected.");
				}
				resetGraphics(this.featureCollection);
				updateVisibility();
				this.featureCollection = null;
			}
			Log.d("ArcGIS.LifeCycle", "FeatureLayer mode:" + this.layerOptions.mode);
			// A mode not listed here leaves syncPolicy null, and a null mode throws because a
			// switch on a null enum does.
			switch (this.layerOptions.mode) {
			case SNAPSHOT:
				this.syncPolicy = new SyncPolicy();
				break;
			case ONDEMAND:
				this.syncPolicy = new OnDemandSyncPolicy();
				break;
			case SELECTION:
				this.syncPolicy = new SelectionSyncPolicy();
			}

			super.initLayer();

			Log.d("ArcGIS.LifeCycle", "<<  FeatureLayer native initLayer");

			// First of the two calls that tryInitialUpdate waits for; the other comes from
			// updateSpatialReferenceStatus, in either order.
			tryInitialUpdate();

			Log.d("ArcGIS.LifeCycle", "<   FeatureLayer initLayer->done");
		} catch (InterruptedException ie) {
			Log.i("ArcGIS", "The operation is cancelled.");
		} catch (Exception ex) {
			this.initState.set(-1);
			Log.e("ArcGIS", "Failed to initialize the ArcGISFeatureLayer.", ex);
			if ((ex instanceof EsriSecurityException)) {
				changeStatus(OnStatusChangedListener.STATUS.fromInt(((EsriSecurityException) ex).getCode()));
			} else {
				changeStatus(OnStatusChangedListener.STATUS.fromInt(-1004));
			}
		}
	}

	public LayerServiceInfo getLayerServiceInfo() {
		return this.layerInfo;
	}

	/**
	 * Needs popup info, capabilities and a service-backed layer. If update is not reported but
	 * create or delete is, the result is false; if none of the three is reported, editing support
	 * alone makes it editable. Ownership rules can then limit it to the feature's creator through
	 * isOwnedBy.
	 */
	public boolean isPopupEditable( Feature feature) {
		boolean popupEditable = false;
		if ((getPopupInfo() != null) && (getCapabilities() != null) && (!this.featureCollectionMode)) {
			LayerServiceCapabilities capabilities = getCapabilities();
			if (capabilities.isEditingSupported()) {
				if (!capabilities.isUpdateSupported()) {
					if ((capabilities.isCreateSupported()) || (capabilities.isDeleteSupported())) {
						return false;
					}
				}
				popupEditable = true;
				if ((feature != null) && (this.layerInfo.getOwnershipBasedAccessControlForFeatures() != null)) {
					String userName = this.credentials == null ? null : this.credentials.getUserName();
					if (!this.layerInfo.getOwnershipBasedAccessControlForFeatures().isAllowOthersToUpdate()) {
						String creator = (String) feature.getAttributeValue(this.layerInfo.getEditFieldsInfo()
								.getCreatorField());
						popupEditable = isOwnedBy(userName, creator);
					}
				}
			}
		}
		return popupEditable;
	}

	/**
	 * True when creator is non-null and is either empty or equal to name; a null creator never
	 * counts as owned, and a null name matches only an empty creator. Example: creator "a" with
	 * name "a" gives true, creator null gives false.
	 */
	private boolean isOwnedBy( String name,  String creator) {
		boolean owned = false;

		boolean empty = (creator != null) && (creator.length() == 0);
		if ((creator != null) && ((empty) || ((creator == null) || (creator.equals(name))))) {
			owned = true;
		}
		return owned;
	}

	/**
	 * Same logic as isPopupEditable, built on the delete capability and the allow-others-to-delete
	 * rule.
	 */
	public boolean isPopupDeletable( Feature feature) {
		boolean popupDeletable = false;
		if ((getPopupInfo() != null) && (getCapabilities() != null) && (!this.featureCollectionMode)) {
			LayerServiceCapabilities capabilities = this.layerInfo.getCapabilities();
			if (capabilities.isEditingSupported()) {
				if (!capabilities.isDeleteSupported()) {
					if ((capabilities.isCreateSupported()) || (capabilities.isUpdateSupported())) {
						return false;
					}
				}
				popupDeletable = true;
				if ((feature != null) && (this.layerInfo.getOwnershipBasedAccessControlForFeatures() != null)) {
					String userName = this.credentials == null ? null : this.credentials.getUserName();
					if (!this.layerInfo.getOwnershipBasedAccessControlForFeatures().isAllowOthersToDelete()) {
						String creator = (String) feature.getAttributeValue(this.layerInfo.getEditFieldsInfo()
								.getCreatorField());
						popupDeletable = isOwnedBy(userName, creator);
					}
				}
			}
		}
		return popupDeletable;
	}

	public boolean isPopupAllowGeometryUpdate( Feature feature) {
		return isAllowGeometryUpdates();
	}

	/**
	 * Acts only when the service gave neither templates nor subtypes. A simple renderer yields one
	 * template from its label and description, a unique value renderer yields feature types, and a
	 * class breaks renderer yields templates; any other renderer adds nothing.
	 */
	private void initTemplates() {
		Renderer renderer = getRenderer();
		if ((this.layerInfo != null) && (renderer != null)
				&& ((this.layerInfo.getTemplates() == null) || (this.layerInfo.getTemplates().isEmpty()))
				&& ((this.layerInfo.getSubTypes() == null) || (this.layerInfo.getSubTypes().length <= 0))) {
			if ((renderer instanceof SimpleRenderer)) {
				SimpleRenderer simpleRenderer = (SimpleRenderer) renderer;
				FeatureTemplate template = new FeatureTemplate(simpleRenderer.getLabel() == null ? "" : simpleRenderer
						.getLabel(),
						simpleRenderer.getDescription() == null ? "" : simpleRenderer.getDescription(),
						new HashMap<String, Object>(), JsonUtil.toDrawingTool(this.layerInfo.getGeometryType()));

				this.layerInfo.setTemplates(Arrays.asList(new FeatureTemplate[] { template }));
			} else if ((renderer instanceof UniqueValueRenderer)) {
				UniqueValueRenderer uniqueRenderer = (UniqueValueRenderer) renderer;
				FeatureType[] renderedTypes = uniqueRenderer.toTypes(this.layerInfo.getFields(),
						this.layerInfo.getGeometryType());
				if (renderedTypes != null) {
					this.layerInfo.setSubTypes(renderedTypes);
				}
			} else if ((renderer instanceof ClassBreaksRenderer)) {
				List<FeatureTemplate> templates = ((ClassBreaksRenderer) renderer).toTemplates(this.layerInfo
						.getGeometryType());
				if (templates != null) {
					this.layerInfo.setTemplates(templates);
				}
			}
		}
	}

	public String getDefinitionExpression() {
		return this.definitionExpression;
	}

	/**
	 * A reference-equal value returns at once, and the equals test below skips equal strings.
	 * Before initialization the value is just stored; after it, a real change marks the policy
	 * dirty and asks for a sync, unless the policy was already dirty.
	 */
	public void setDefinitionExpression( String definitionExpression) {
		if (this.definitionExpression != definitionExpression) {
			String oldDefExpression = this.definitionExpression;
			this.definitionExpression = definitionExpression;
			if ((isInitialized()) && (!this.syncPolicy.dirty)) {
				if (((definitionExpression != null) && (!definitionExpression.equals(oldDefExpression)))
						|| ((definitionExpression == null) && (oldDefExpression != null))) {
					this.syncPolicy.dirty = true;
					updateIfNeeded();
				}
			}
		}
	}

	public String getDefaultDefinitionExpression() {
		return this.defaultDefinitionExpression;
	}

	/**
	 * The symbol comes from native code as JSON; parse failures are rethrown unchecked, and the
	 * result is null without a native handle or a native symbol.
	 */
	public Symbol getSelectionSymbol() {
		Symbol symbol = null;
		if (this.nativeHandle != 0L) {
			String json = nativeGetSelectionSymbol(this.nativeHandle);
			if (json != null) {
				try {
					symbol = JsonUtil.parseSymbol(JsonUtil.createParser(json));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		return symbol;
	}

	/**
	 * A null symbol is sent to native code as null JSON; without a native handle the call does
	 * nothing.
	 */
	public void setSelectionSymbol( Symbol symbol) {
		long handle = this.nativeHandle;
		try {
			if (handle != 0L) {
				nativeSetSelectionSymbol(this.nativeHandle, symbol == null ? null : symbol.toJson());
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	public double getBufferFactor() {
		return this.bufferFactor;
	}

	public void setBufferFactor(double bufferFactor) {
		this.bufferFactor = bufferFactor;
	}

	public ArcGISFeatureLayer.MODE getMode() {
		return this.layerOptions.mode;
	}

	public Field[] getFields() {
		return this.layerInfo != null ? this.layerInfo.getFields() : null;
	}

	public Field getField( String name) {
		return this.layerInfo != null ? this.layerInfo.getField(name) : null;
	}

	public boolean isAutoRefreshOnExpiration() {
		return this.autoRefreshOnExpiration;
	}

	public void setAutoRefreshOnExpiration(boolean autoRefreshOnExpiration) {
		if (this.featureCollectionMode) {
			throw new UnsupportedOperationException("The operation is not supported for feature collection.");
		}
		this.autoRefreshOnExpiration = autoRefreshOnExpiration;
	}

	public int getExpirationInterval() {
		return this.expirationInterval;
	}

	/**
	 * Each call cancels the previous timer and, for a positive interval, starts a non-daemon timer
	 * that calls refreshFeatures every interval, first firing one interval after the call.
	 * Example: 30 fires at 30000 ms, 60000 ms and so on.
	 */
	public void setExpirationInterval(int expirationInterval) {
		if (this.featureCollectionMode) {
			throw new UnsupportedOperationException("The operation is not supported for feature collection.");
		}
		this.expirationInterval = expirationInterval;
		if (this.expirationTimer != null) {
			this.expirationTimer.cancel();
		}
		if (this.expirationInterval > 0) {
			this.expirationTimer = new Timer(false);
			this.expirationTimer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					Log.i("ArcGIS", "Features expired.");
					refreshFeatures(isAutoRefreshOnExpiration());
				}
			}, this.expirationInterval * 1000, this.expirationInterval * 1000);
		}
	}

	/**
	 * Compares a fetched set with the current graphics by object id: ids present in both are
	 * updated in place, ids only in the set are added, and current ids missing from it are removed
	 * unless negative, selected or persisted. Example: current {1,2,3} with 3 selected and fetched
	 * {2,4} updates 2, adds 4, removes 1 and keeps 3.
	 */
	void resetGraphics( FeatureSet featureSet) {
		Map<Integer, Integer> current = getGraphicIdsByObjectId();

		if ((featureSet != null) && (featureSet.getGraphics() != null) && (featureSet.getGraphics().length > 0)) {
			// The set's own object id field takes precedence over the layer's.
			String idField = featureSet.getObjectIdFieldName() == null ? this.objectIdField : featureSet
					.getObjectIdFieldName();
			Map<Integer, Graphic> newFeatureMap = FeatureUtil.getGraphicMap(featureSet, idField);
			List<Integer> deleteIds = new ArrayList<Integer>();
			List<Graphic> updateNewGraphics = new ArrayList<Graphic>();
			List<Integer> updateOldIds = new ArrayList<Integer>();

			for (Iterator<Integer> iter = current.keySet().iterator(); iter.hasNext();) {
				Integer key = (Integer) iter.next();
				if (newFeatureMap.containsKey(key)) {
					updateOldIds.add((Integer) current.get(key));
					// Removing each matched entry leaves only brand-new features in newFeatureMap
					// for the add step below.
					updateNewGraphics.add((Graphic) newFeatureMap.remove(key));
				} else if ((key.intValue() >= 0) && (!this.selectedIds.contains(key))
						&& (!this.persistedIds.contains(key))) {
					deleteIds.add((Integer) current.get(key));
				}
			}
			if (!updateOldIds.isEmpty()) {
				updateGraphics(ArrayUtil.toIntArray(updateOldIds),
						(Graphic[]) updateNewGraphics.toArray(new Graphic[updateNewGraphics.size()]));
			}
			if (!deleteIds.isEmpty()) {
				removeGraphics(ArrayUtil.toIntArray(deleteIds));
			}
			if (!newFeatureMap.isEmpty()) {
				addGraphics((Graphic[]) newFeatureMap.values().toArray(new Graphic[newFeatureMap.size()]));
			}
			// Hidden ids are looked up in the map taken before the update, so only graphics that
			// already existed are hidden again.
			for (Iterator<Integer> iter = this.hiddenIds.iterator(); iter.hasNext();) {
				Integer key = (Integer) iter.next();
				Integer found = (Integer) current.get(key);
				if (found != null) {
					setGraphicVisible(found.intValue(), false);
				}
			}
		} else {
			// An empty or null set removes every graphic whose object id is non-negative and
			// neither selected nor persisted.
			ArrayList<Integer> deleteIds = new ArrayList<Integer>();
			for (Iterator<Integer> iter = current.keySet().iterator(); iter.hasNext();) {
				Integer key = (Integer) iter.next();
				if ((key.intValue() >= 0) && (!this.selectedIds.contains(key)) && (!this.persistedIds.contains(key))) {
					deleteIds.add((Integer) current.get(key));
				}
			}
			if (!deleteIds.isEmpty()) {
				removeGraphics(ArrayUtil.toIntArray(deleteIds));
			}
		}
		Log.d("ArcGIS.ThreadPool", "<< resetGraphics");
	}

	/**
	 * When the layer has no graphics, features without an object id or whose id a binary search
	 * finds in getSelectionIDs are left out, and any graphic holding the same object id is removed
	 * first; otherwise the features are added as given.
	 */
	void insertGraphics( Graphic[] features) {
		if ((features != null) && (features.length != 0)) {
			int[] selected = getSelectionIDs();

			if ((getNumberOfGraphics() < 1) && (getObjectIdField() != null)) {
				Map<Integer, Integer> current = getGraphicIdsByObjectId();
				List<Graphic> newGraphics = new ArrayList<Graphic>();
				for (Graphic f : features) {
					Integer id = (Integer) f.getAttributeValue(this.objectIdField);
					if ((id != null) && ((selected == null) || (Arrays.binarySearch(selected, id.intValue()) < 0))) {
						Integer deleteId = (Integer) current.get(id);
						if (deleteId != null) {
							removeGraphic(deleteId.intValue());
						}
						newGraphics.add(f);
					}
				}
				features = (Graphic[]) newGraphics.toArray(new Graphic[0]);
			}
			addGraphics(features);

			Log.d("ArcGIS.ThreadPool", "<< insertGraphics");
		}
	}

	/**
	 * Replaces graphics by object id: a feature whose id belongs to a current graphic, and is not
	 * found in getSelectionIDs, causes that graphic to be removed and the feature added again.
	 * Features with no match are ignored, and nothing happens when the layer is empty.
	 */
	void updateExistingGraphics( Graphic[] features) {
		if ((features != null) && (features.length != 0)) {
			int[] selected = getSelectionIDs();
			if ((getNumberOfGraphics() > 0) && (getObjectIdField() != null)) {
				Map<Integer, Integer> current = getGraphicIdsByObjectId();
				List<Graphic> updateGraphics = new ArrayList<Graphic>();
				for (Graphic f : features) {
					Integer id = (Integer) f.getAttributeValue(this.objectIdField);
					if ((id != null) && ((selected == null) || (Arrays.binarySearch(selected, id.intValue()) < 0))) {
						Integer deleteId = (Integer) current.get(id);
						if (deleteId != null) {
							removeGraphic(deleteId.intValue());
							updateGraphics.add(f);
						}
					}
				}
				addGraphics((Graphic[]) updateGraphics.toArray(new Graphic[0]));
			}
			Log.d("ArcGIS.ThreadPool", "<< insertGraphics");
		}
	}

	/**
	 * NEW clears the selection before the loop. For ADD and NEW each result feature replaces any
	 * graphic with the same object id and is added as selected.
	 */
	void applySelection( FeatureSet featureSet, ArcGISFeatureLayer.SELECTION_METHOD selectionMode) {
		if ((selectionMode == null) || (selectionMode == ArcGISFeatureLayer.SELECTION_METHOD.NEW)) {
			clearSelection();
		}
		Graphic[] graphics = featureSet == null ? null : featureSet.getGraphics();
		if (graphics != null) {
			Map<Integer, Integer> current = getGraphicIdsByObjectId();
			for (Graphic graphic : graphics) {
				Map<String, Object> attributes = graphic.getAttributes();
				Integer existingId = current.get(attributes == null ? null : (Integer) attributes
						.get(this.objectIdField));
				switch (selectionMode) {
				case ADD:
				case NEW:
					if (existingId != null) {
						removeGraphic(existingId.intValue());
					}
					// addGraphic returns the new graphic id, which is selected at once so its
					// object id is recorded in selectedIds.
					setSelectedGraphics(new int[] { addGraphic(graphic) }, true);
					break;
				case SUBTRACT:
					// in SELECTION mode only selected features are shown, so they are removed
					if (this.layerOptions.mode == MODE.SELECTION) {
						if (existingId != null) {
							removeGraphic(existingId.intValue());
						}
						break;
					}
					if (existingId != null) {
						setSelectedGraphics(new int[] { existingId.intValue() }, false);
					}
					break;
				default:
					break;
				}
			}
		}
		Log.d("ArcGIS.ThreadPool", "<< setSelection");
	}

	/**
	 * Removing entries while iterating is allowed because ConcurrentLinkedQueue iterators are
	 * weakly consistent; futures that were already collected are simply dropped.
	 */
	void cancelPendingQueries() {
		Log.d("ArcGIS.ThreadPool", "cancel pending queries:" + this.pendingQueries.size());
		for (WeakReference<Future<FeatureSet>> wfuture : this.pendingQueries) {
			if (wfuture != null) {
				this.pendingQueries.remove(wfuture);
				Future<FeatureSet> future = (Future) wfuture.get();
				if (future != null) {
					future.cancel(true);
				}
			}
		}
	}

	/**
	 * Projects only when both spatial references are known and differ. A missing or empty full
	 * extent returns null without caching; otherwise the first result is cached, so later spatial
	 * reference changes do not affect it.
	 */
	Envelope getProjectedExtent() {
		if (this.cachedExtent == null) {
			Envelope extent = getFullExtent();
			if ((extent == null) || (extent.isEmpty())) {
				return null;
			}
			SpatialReference extentReference = getDefaultSpatialReference();
			SpatialReference sr = getSpatialReference();
			if ((sr != null) && (extentReference != null) && (!JsonUtil.isSameSpatialReference(extentReference, sr))) {
				this.cachedExtent = new Envelope();
				this.cachedExtent = ((Envelope) GeometryEngine.project(extent, extentReference, sr));
			} else {
				this.cachedExtent = extent;
			}
		}
		return this.cachedExtent;
	}

	/**
	 * Syncs only when the layer is visible, fully initialized (state 2) and has a policy;
	 * otherwise the call is skipped, and initialialUpdate runs it once the handshake completes.
	 */
	void updateIfNeeded() {
		if ((!isVisible()) || (this.initState.get() != 2) || (this.syncPolicy == null)) {
			return;
		}
		this.syncPolicy.syncIfNeeded();
	}

	public void refresh() {
		updateIfNeeded();
	}

	/**
	 * Called by the expiration timer: it forces the policy dirty and fetches even if the view has
	 * not moved, and does nothing before initialization.
	 */
	void refreshFeatures(boolean autoRefresh) {
		if (isInitialized()) {
			this.syncPolicy.dirty = true;
			this.syncPolicy.syncWithServer(autoRefresh);
			Log.i("ArcGIS", "Refresh Features:" + autoRefresh);
		}
	}

	/**
	 * With ignoreCompletion true the task goes to the pool executor and its future is tracked so
	 * the next sync can cancel it; otherwise it goes to the service executor untracked. Results
	 * without fields get the layer's fields before reaching the callback, and a completion code
	 * other than 1 reaches no callback.
	 */
	void queryFeatureSet( Query query,  CallbackListener<FeatureSet> callback, boolean ignoreCompletion) {
		if (this.featureCollectionMode) {
			throw new UnsupportedOperationException("The operation is not supported for feature collection.");
		}
		final String url = getUrl();
		Log.d("ArcGIS.ThreadPool", ">>>>>>query server:" + url);
		QueryParams serviceQuery = toServiceQuery(query);
		QueryTask qtask = new QueryTask(serviceQuery, url,  this.credentials,
				new TaskListener() {
					public void onCompletion(short op, Object result) {
						handleCompletion(op, (FeatureSet) result);
					}

					public void onError( Throwable e) {
						Log.d("ArcGIS.ThreadPool", "!!!!!query server:" + url);
						callback.onError(e);
						Log.w("ArcGIS", e);
					}

					public void handleCompletion(short op, FeatureSet result) {
						if (op == 1) {
							Log.d("ArcGIS.ThreadPool", "<<<<<query server:" + url);
							ArcGISFeatureLayer.this.fillFields(result);
							callback.onCallback(result);
						} else {
							Log.d("ArcGIS.ThreadPool", "XXXXXquery server:" + url);
						}
					}
				});
		if (ignoreCompletion) {
			this.pendingQueries.add(new WeakReference(getPoolExecutor().submit(qtask)));
		} else {
			try {
				getServiceExecutor().submit(qtask);
			} catch (RejectedExecutionException ignored) {
			}
		}
	}

	/**
	 * Sets returnIdsOnly on the caller's own query object and hands the callback a plain int array
	 * built by notifyObjectIds.
	 */
	void queryFeaturesAsync(final Query query, final CallbackListener<int[]> callback) {
		if (this.featureCollectionMode) {
			throw new UnsupportedOperationException("The operation is not supported for feature collection.");
		}
		query.setReturnIdsOnly(true);
		final String url = getUrl();
		Log.d("ArcGIS.ThreadPool", ">>>>>>queryId server:" + url);
		QueryParams serviceQuery = toServiceQuery(query);
		QueryTask qtask = new QueryTask(serviceQuery, url, this.credentials,
				new TaskListener() {
					public void onCompletion(short op, Object result) {
						handleCompletion(op, (FeatureSet) result);
					}

					public void onError( Throwable e) {
						Log.d("ArcGIS.ThreadPool", "!!!!!queryId server:" + url);
						callback.onError(e);
						Log.w("ArcGIS", e);
					}

					public void handleCompletion(short op, FeatureSet result) {
						if (op == 1) {
							Log.d("ArcGIS.ThreadPool", "<<<<<queryId server:" + url);
							ArcGISFeatureLayer.this.fillFields(result);
							ArcGISFeatureLayer.this.notifyObjectIds(callback, result);
						} else {
							Log.d("ArcGIS.ThreadPool", "XXXXXqueryId server:" + url);
						}
					}
				});
		try {
			getServiceExecutor().submit(qtask);
		} catch (RejectedExecutionException ignored) {
		}
	}

	/**
	 * Fills in fields only when the result carries none, using the service's field list.
	 */
	void fillFields( FeatureSet result) {
		if ((result != null) && (result.getFields() == null) && (this.layerInfo != null)
				&& (this.layerInfo.getFields() != null)) {
			result.setFields(Arrays.asList(this.layerInfo.getFields()));
		}
	}

	/**
	 * A null result or an empty id list produces a null array, not an empty one.
	 */
	void notifyObjectIds( CallbackListener<int[]> callback,  FeatureSet result) {
		int[] oids = null;
		if (result != null) {
			Integer[] ogioids = result.getObjectIds();
			if ((ogioids != null) && (ogioids.length > 0)) {
				oids = new int[ogioids.length];
				int index = 0;
				for (Integer oid : ogioids) {
					oids[(index++)] = oid.intValue();
				}
			}
		}
		callback.onCallback(oids);
	}

	/**
	 * Runs on the service executor with the native handle captured at call time. Native code
	 * returns graphic ids that match the query's object ids and geometry, and these become a
	 * feature set in the map's spatial reference; no match gives a null result rather than an
	 * empty set.
	 */
	void queryLocalFeatures( final Query query, final CallbackListener<FeatureSet> callback) {
		final long handle = this.nativeHandle;
		try {
			getServiceExecutor().submit(new Runnable() {
				public void run() {
					try {
						if (ArcGISFeatureLayer.this.isInitialized()) {
							Log.d("ArcGIS.ThreadPool", "   query local");

							List<String> fields = new ArrayList<String>();
							if (ArcGISFeatureLayer.this.layerOptions.outFields != null) {
								for (String f : ArcGISFeatureLayer.this.layerOptions.outFields) {
									if ((f != null) && (f.equals("*"))) {
										break;
									}
									fields.add(f);
								}
							}
							int[] ids = ArcGISFeatureLayer.this.nativeQueryFeaturesGID(handle,
									query.getObjectIds(), query.getGeometry() == null ? null : GeometryEngine
											.geometryToEsriShape(query.getGeometry()), ArcGISFeatureLayer.this
											.getObjectIdField());

							FeatureSet results = null;
							if ((ids != null) && (ids.length > 0)) {
								List<Graphic> list = new ArrayList<Graphic>();
								for (int id : ids) {
									Graphic g = ArcGISFeatureLayer.this.getGraphic(id);
									if (g != null) {
										list.add(g);
									}
								}
								if (!list.isEmpty()) {
									results = new FeatureSet();
									results.setSpatialReference(ArcGISFeatureLayer.this.getSpatialReference());
									results.setGraphics((Graphic[]) list.toArray(new Graphic[0]));
								}
							}
							callback.onCallback(results);
						} else {
							callback.onError(new UnsupportedOperationException("Layer is not initialized."));
						}
					} catch (Exception ex) {
						Log.e("ArcGIS", "query Cached Features Failed.", ex);
						callback.onError(ex);
					}
				}
			});
		} catch (RejectedExecutionException ignored) {
		}
	}

	/**
	 * Same path as queryLocalFeatures, except that native code returns object ids, which go to the
	 * callback unchanged.
	 */
	void queryLocalIds( Query query,  final CallbackListener<int[]> callback) {
		boolean idsOnly = query.isReturnIdsOnly();
		final long handle = this.nativeHandle;
		try {
			getServiceExecutor().submit(new Runnable() {
				public void run() {
					try {
						if (ArcGISFeatureLayer.this.isInitialized()) {
							Log.d("ArcGIS.ThreadPool", "   queryID locally");

							List<String> fields = null;
							if ((ArcGISFeatureLayer.this.objectIdField != null)
									&& (ArcGISFeatureLayer.this.objectIdField.length() > 0)) {
								fields = new ArrayList<String>();
								fields.add(ArcGISFeatureLayer.this.objectIdField);
							}
							int[] ids = ArcGISFeatureLayer.this.nativeQueryOIDs(handle, query.getObjectIds(),
									query.getGeometry() == null ? null : GeometryEngine.geometryToEsriShape(query
											.getGeometry()), ArcGISFeatureLayer.this.getObjectIdField());
							callback.onCallback(ids);
						} else {
							callback.onError(new UnsupportedOperationException("Layer is not initialized."));
						}
					} catch (Exception ex) {
						Log.e("ArcGIS", "query Cached FeaturesID Failed.", ex);
						callback.onError(ex);
					}
				}
			});
		} catch (RejectedExecutionException ignored) {
		}
	}

	/**
	 * Changes and returns the caller's query. The definition expression and the query's where are
	 * joined with AND when both are non-blank; for example "A=1" and "B=2" become "A=1 AND B=2".
	 * Layer outFields replace the query's, and '*' is used when neither has any.
	 */
	Query prepareQuery( Query query) {
		int clauseCount = 0;
		StringBuilder sql = new StringBuilder();

		if ((this.definitionExpression != null) && (this.definitionExpression.trim().length() > 0)) {
			sql.append(this.definitionExpression);
			clauseCount++;
		}
		String where = query.getWhere();
		if ((where != null) && (where.trim().length() > 0)) {
			if (clauseCount > 0) {
				sql.append(" AND ");
			}
			sql.append(where);
			clauseCount++;
		}
		if (clauseCount > 0) {
			query.setWhere(sql.toString());
		}
		if ((this.layerOptions.outFields != null) && (this.layerOptions.outFields.length > 0)) {
			query.setOutFields(this.layerOptions.outFields);
		} else if (query.getOutFields() == null) {
			query.setOutFields(new String[] { "*" });
		}
		// The map's spatial reference and, for time-aware layers, the time interval are applied as
		// well.
		if (getSpatialReference() != null) {
			query.setOutSpatialReference(getSpatialReference());
		}
		if ((isTimeAware()) && (this.timeInterval != null)) {
			query.setTimeExtent(this.timeInterval);
		}

		if ((!this.editingSupported) && (this.layerOptions.maxAllowableOffset > 0.0D)) {
			query.setMaxAllowableOffset(this.layerOptions.maxAllowableOffset);
		}
		return query;
	}

	/**
	 * Queries locally when canQueryLocally allows it, otherwise the service; either way the
	 * callback applies the result as a selection using method before the user callback receives
	 * it.
	 */
	public void selectFeatures( Query query,  SELECTION_METHOD method,
			 CallbackListener<FeatureSet> callback) {
		Query preparedQuery = prepareQuery(query);
		if (canQueryLocally(preparedQuery)) {
			queryLocalFeatures(preparedQuery, new FeatureSetCallback(callback, method, null, true, false));
		} else {
			queryFeatureSet(preparedQuery, new FeatureSetCallback(callback, method, null, true, false),
					false);
		}
	}

	/**
	 * Null when the layer has no graphics; otherwise an array, possibly empty, of the graphics
	 * behind getSelectionIDs.
	 */
	public Graphic[] getSelectedFeatures() {
		Graphic[] features = null;
		if (getNumberOfGraphics() < 1) {
			return features;
		}
		List<Graphic> list = new ArrayList<Graphic>();
		int[] ids = getSelectionIDs();
		if (ids != null) {
			for (int id : ids) {
				Graphic g = getGraphic(id);
				if (g != null) {
					list.add(g);
				}
			}
		}
		features = (Graphic[]) list.toArray(new Graphic[0]);
		return features;
	}

	/**
	 * Keyed by object id; selected graphics without an object id are left out.
	 */
	Map<Integer, Graphic> getSelectedGraphicsById() {
		Map<Integer, Graphic> map = new HashMap();
		if ((getNumberOfGraphics() > 0) && (getObjectIdField() != null)) {
			int[] ids = getSelectionIDs();
			if (ids != null) {
				for (int id : ids) {
					Graphic g = getGraphic(id);
					if (g != null) {
						Integer oid = (Integer) g.getAttributeValue(this.objectIdField);
						if (oid != null) {
							map.put(oid, g);
						}
					}
				}
			}
		}
		return map;
	}

	/**
	 * Pairs getGraphicIDs with getGraphicOIDs by position, so both arrays must have the same order
	 * and length; without an object id field the map is empty.
	 */
	Map<Integer, Integer> getGraphicIdsByObjectId() {
		Map<Integer, Integer> map = new HashMap();
		int[] graphicIds = getGraphicIDs();
		if ((graphicIds != null) && (graphicIds.length > 0) && (this.objectIdField != null)
				&& (this.objectIdField.length() > 0)) {
			int[] objectIds = getGraphicOIDs(this.objectIdField);
			for (int i = 0; i < graphicIds.length; i++) {
				map.put(new Integer(objectIds[i]), new Integer(graphicIds[i]));
			}
		}
		return map;
	}

	static MimeTypeMap MIME_TYPE_MAP = MimeTypeMap.getSingleton();

	/**
	 * The text after the last dot is used to look up a MIME type only when the name is longer than
	 * two characters and at least two characters follow that dot. Example: "photo.jpeg" looks up
	 * "jpeg", while "a.b" and "noext" send no type.
	 */
	public void addAttachment(int objectId,  File attachment,  CallbackListener<FeatureEditResult> callback) {
		String mimetype = null;
		String name = attachment.getName();
		if ((name != null) && (name.length() > 2)) {
			int start = name.lastIndexOf('.') + 1;
			int end = name.length();
			if ((start > 0) && (start < end - 1)) {
				name = name.substring(start, end);
				mimetype = MIME_TYPE_MAP.getMimeTypeFromExtension(name);
			}
		}
		addAttachment(objectId, attachment, mimetype, callback);
	}

	/**
	 * Posts the file to the feature's attachments on the service executor; the content type is set
	 * only for a non-empty mimetype, and only a completion code of 1 reaches the callback.
	 */
	public void addAttachment( int objectId, File attachment, String mimetype,
			 final CallbackListener<FeatureEditResult> callback) {
		if (this.featureCollectionMode) {
			throw new UnsupportedOperationException("The operation is not supported for feature collection.");
		}
		AttachmentParams attachmentParams = new AttachmentParams();
		attachmentParams.setObjectId(objectId);
		attachmentParams.setAttachment(attachment,  null);
		if ((mimetype != null) && (mimetype.length() > 0)) {
			attachmentParams.setContentType(mimetype);
		}
		final String url = getUrl();
		Log.d("ArcGIS.ThreadPool", ">>>>>>add Attachments:" + url);
		AddAttachmentTask qtask = new AddAttachmentTask(attachmentParams, url, this.credentials, new TaskListener() {
					public void onCompletion(short op, Object result) {
						handleCompletion(op, (FeatureEditResult) result);
					}

					public void onError( Throwable e) {
						Log.d("ArcGIS.ThreadPool", "!!!!!add Attachments:" + url);
						callback.onError(e);
						Log.w("ArcGIS", e);
					}

					public void handleCompletion(short op, FeatureEditResult result) {
						if (op == 1) {
							Log.d("ArcGIS.ThreadPool", "<<<<<add attachments:" + url);
							callback.onCallback(result);
						} else {
							Log.d("ArcGIS.ThreadPool", "XXXXXadd attachments:" + url);
						}
					}
				});
		try {
			getServiceExecutor().submit(qtask);
		} catch (RejectedExecutionException ignored) {
		}
	}

	/**
	 * Deletes the listed attachment ids of one feature on the service executor, reporting in the
	 * same way as addAttachment.
	 */
	public void deleteAttachments(int objectId, int[] attachmentIds,
			 final CallbackListener<FeatureEditResult[]> callback) {
		if (this.featureCollectionMode) {
			throw new UnsupportedOperationException("The operation is not supported for feature collection.");
		}
		AttachmentParams attachmentParams = new AttachmentParams();
		attachmentParams.setObjectId(objectId);
		attachmentParams.setAttachmentIds(attachmentIds);
		final String url = getUrl();
		Log.d("ArcGIS.ThreadPool", ">>>>>>delete Attachments:" + url);
		DeleteAttachmentsTask qtask = new DeleteAttachmentsTask(attachmentParams, url, this.credentials,
				new TaskListener() {
					public void onCompletion(short op, Object result) {
						handleCompletion(op, (FeatureEditResult[]) result);
					}

					public void onError( Throwable e) {
						Log.d("ArcGIS.ThreadPool", "!!!!!delete Attachments:" + url);
						callback.onError(e);
						Log.w("ArcGIS", e);
					}

					public void handleCompletion(short op, FeatureEditResult[] result) {
						if (op == 1) {
							Log.d("ArcGIS.ThreadPool", "<<<<<delete attachments:" + url);
							callback.onCallback(result);
						} else {
							Log.d("ArcGIS.ThreadPool", "XXXXXdelete attachments:" + url);
						}
					}
				});
		try {
			getServiceExecutor().submit(qtask);
		} catch (RejectedExecutionException ignored) {
		}
	}

	/**
	 * Lists a feature's attachment infos on the service executor, reporting in the same way as
	 * addAttachment.
	 */
	public void queryAttachmentInfos(int objectId,  final CallbackListener<AttachmentInfo[]> callback) {
		if (this.featureCollectionMode) {
			throw new UnsupportedOperationException("The operation is not supported for feature collection.");
		}
		AttachmentParams attachmentParams = new AttachmentParams();
		attachmentParams.setObjectId(objectId);
		final String url = getUrl();
		Log.d("ArcGIS.ThreadPool", ">>>>>>query Attachments:" + url);
		QueryAttachmentsTask qtask = new QueryAttachmentsTask(attachmentParams, url, this.credentials,
				new TaskListener() {
					public void onCompletion(short op, Object result) {
						handleCompletion(op, (AttachmentInfo[]) result);
					}

					public void onError( Throwable e) {
						Log.d("ArcGIS.ThreadPool", "!!!!!query Attachments:" + url);
						callback.onError(e);
						Log.w("ArcGIS", e);
					}

					public void handleCompletion(short op, AttachmentInfo[] result) {
						if (op == 1) {
							Log.d("ArcGIS.ThreadPool", "<<<<<query attachments:" + url);
							callback.onCallback(result);
						} else {
							Log.d("ArcGIS.ThreadPool", "XXXXXquery attachments:" + url);
						}
					}
				});
		try {
			getServiceExecutor().submit(qtask);
		} catch (RejectedExecutionException ignored) {
		}
	}

	/**
	 * Deletes are sent as object ids taken from the graphics. On a successful response
	 * applyLocalEdits updates the local graphics before the callback receives the raw result; if
	 * that local step fails, onError is called and onCallback still follows.
	 */
	public void applyEdits( final Graphic[] adds,  final Graphic[] deletes,
			 final Graphic[] updates,  final CallbackListener<FeatureEditResult[][]> callback) {
		if (this.featureCollectionMode) {
			throw new UnsupportedOperationException("The operation is not supported for feature collection.");
		}
		ApplyEditsParams editParams = new ApplyEditsParams();
		editParams.adds = adds;
		editParams.deleteIds = toObjectIds(deletes);
		editParams.updates = updates;
		editParams.allowGeometryUpdates = this.allowGeometryUpdates;

		editParams.setSpatialReference(getSpatialReference());
		final String url = getUrl();
		ApplyEditsTask qtask = new ApplyEditsTask(editParams, url,  this.credentials,
				new TaskListener() {
					public void onCompletion(short op, Object callbackResult) {
						handleCompletion(op, (FeatureEditResult[][]) callbackResult);
					}

					public void onError( Throwable e) {
						Log.d("ArcGIS.ThreadPool", "!!!!!applyEdits:" + url);
						callback.onError(e);
						Log.w("ArcGIS", e);
					}

					public void handleCompletion(short op, FeatureEditResult[][] callbackResult) {
						if (op == 1) {
							Log.d("ArcGIS.ThreadPool", "<<<<<applyEdits:" + url);

							ArcGISFeatureLayer.this.applyLocalEdits(adds, deletes, updates, callbackResult, callback);

							callback.onCallback(callbackResult);
						} else {
							Log.d("ArcGIS.ThreadPool", "XXXXXapplyEdits:" + url);
						}
					}
				});
		try {
			getServiceExecutor().submit(qtask);
		} catch (RejectedExecutionException ignored) {
		}
	}

	/**
	 * Expects three result arrays in the order adds, deletes, updates, each matched by index to
	 * the inputs; any other shape is ignored. Successful adds get the new object id, global id,
	 * creator and creation time, successful updates get editor and edit time, and successful
	 * deletes are removed by object id.
	 */
	void applyLocalEdits( Graphic[] adds, Graphic[] deletes, Graphic[] updates,
			 FeatureEditResult[][] callbackResult, CallbackListener<FeatureEditResult[][]> callback) {
		try {
			if ((callbackResult != null) && (callbackResult.length == 3)) {
				String name = getCredentials() == null ? null : getCredentials().getUserName();

				// Edit times are the device clock in milliseconds, and the user name comes from
				// the credentials, or null without them.
				Long now = new Long(System.currentTimeMillis());
				if ((adds != null) && (adds.length > 0)) {
					List<Graphic> list = new ArrayList<Graphic>();
					for (int i = 0; i < callbackResult[0].length; i++) {
						if (callbackResult[0][i].isSuccess()) {
							Map<String, Object> attributes = adds[i].getAttributes();
							if ((this.objectIdField != null) && (!this.objectIdField.equals(""))) {
								attributes.put(this.objectIdField, Integer.valueOf(callbackResult[0][i].getObjectId()));
							}
							if ((this.layerInfo.getGlobalIdField() != null)
									&& (!this.layerInfo.getGlobalIdField().equals(""))) {
								attributes.put(this.layerInfo.getGlobalIdField(), callbackResult[0][i].getGlobalId());
							}
							if (this.editFieldsInfo != null) {
								if (this.editFieldsInfo.getCreatorField() != null) {
									attributes.put(this.editFieldsInfo.getCreatorField(), name);
								}
								if (this.editFieldsInfo.getCreationDateField() != null) {
									attributes.put(this.editFieldsInfo.getCreationDateField(), now);
								}
							}
							list.add(new Graphic(adds[i].getGeometry(), null, attributes));
						}
					}
					Log.d("ArcGIS.ThreadPool", "Added Features:" + list.size());
					insertGraphics((Graphic[]) list.toArray(new Graphic[0]));
				}
				if ((deletes != null) && (deletes.length > 0)) {
					List<Integer> list = new ArrayList<Integer>();
					for (int i = 0; i < callbackResult[1].length; i++) {
						if (callbackResult[1][i].isSuccess()) {
							list.add(Integer.valueOf(callbackResult[1][i].getObjectId()));
						}
					}
					removeGraphicsByIds(list);
					Log.d("ArcGIS.ThreadPool", "deleted Features:" + list.size());
				}
				if ((updates != null) && (updates.length > 0)) {
					List<Graphic> list = new ArrayList<Graphic>();
					for (int i = 0; i < callbackResult[2].length; i++) {
						if ((callbackResult[2][i].isSuccess()) && (updates[i] != null)) {
							Map<String, Object> attributes = updates[i].getAttributes();
							if (this.editFieldsInfo != null) {
								if (this.editFieldsInfo.getEditorField() != null) {
									attributes.put(this.editFieldsInfo.getEditorField(), name);
								}
								if (this.editFieldsInfo.getEditDateField() != null) {
									attributes.put(this.editFieldsInfo.getEditDateField(), now);
								}
							}
							list.add(new Graphic(updates[i].getGeometry(), null, attributes));
						}
					}
					updateExistingGraphics((Graphic[]) list.toArray(new Graphic[0]));
					Log.d("ArcGIS.ThreadPool", "Updated Features:" + list.size());
				}
			}
		} catch (Exception e) {
			Log.e("ArcGIS", "Failed when updating local features.", new IllegalArgumentException(
					"The applyEdits failed.\n" + e));

			callback.onError(e);
		}
	}

	void removeGraphicsByIds( List<Integer> oids) {
		if (!oids.isEmpty()) {
			Map<Integer, Integer> map = getGraphicIdsByObjectId();
			for (Integer oid : oids) {
				Integer id = (Integer) map.get(oid);
				if (id != null) {
					removeGraphic(id.intValue());
				}
			}
		}
	}

	/**
	 * A delete without an object id is sent as -1; null or empty input gives null.
	 */
	final int[] toObjectIds( Graphic[] deletes) {
		int[] deleteIds = null;
		if ((deletes != null) && (deletes.length > 0)) {
			deleteIds = new int[deletes.length];
			for (int i = 0; i < deletes.length; i++) {
				Integer id = (Integer) deletes[i].getAttributeValue(this.objectIdField);
				deleteIds[i] = ((id != null ? id.intValue() : -1));
			}
		}
		return deleteIds;
	}

	public boolean isEditable() {
		return this.featureCollectionMode ? false : this.editingSupported;
	}

	/**
	 * EDIT reads the editor and edit-date fields, every other action the creator and creation-date
	 * fields. Long.MIN_VALUE marks a missing date, and info is returned only when a non-empty name
	 * or a date was found.
	 */
	public EditInfo getEditInfo( Graphic graphic,  EditInfo.ACTION_TYPE actionType) {
		EditInfo info = null;
		if (this.editFieldsInfo == null) {
			return info;
		}
		long date = Long.MIN_VALUE;
		String name = null;
		switch (actionType) {
		case EDIT:
			if (this.editFieldsInfo.getEditorField() != null) {
				name = (String) graphic.getAttributeValue(this.editFieldsInfo.getEditorField());
			}
			if (this.editFieldsInfo.getEditDateField() != null) {
				Object time = graphic.getAttributeValue(this.editFieldsInfo.getEditDateField());
				date = DateUtil.toMillis(time);
			}
			break;
		default:
			if (this.editFieldsInfo.getCreatorField() != null) {
				name = (String) graphic.getAttributeValue(this.editFieldsInfo.getCreatorField());
			}
			if (this.editFieldsInfo.getCreationDateField() != null) {
				Object time = graphic.getAttributeValue(this.editFieldsInfo.getCreationDateField());
				date = DateUtil.toMillis(time);
			}
			break;
		}
		if (((name != null) && (name.length() != 0)) || (date != Long.MIN_VALUE)) {
			info = new EditInfo(name, date, actionType);
		}
		return info;
	}

	/**
	 * Without editing support all three flags are false. With it, flags are cleared only if at
	 * least one of create, update or delete is reported; if none is, all three stay true.
	 * Ownership rules then restrict update and delete to the feature's creator through isOwnedBy.
	 */
	public EditCapabilities getEditCapabilities( Graphic graphic) {
		EditCapabilities capabilities = new EditCapabilities();
		if (!this.editingSupported) {
			capabilities.canCreate = false;
			capabilities.canUpdate = false;
			capabilities.canDelete = false;
		} else {
			LayerServiceCapabilities lsc = getCapabilities();
			if ((lsc.isCreateSupported()) || (lsc.isUpdateSupported()) || (lsc.isDeleteSupported())) {
				if (!lsc.isCreateSupported()) {
					capabilities.canCreate = false;
				}
				if (!lsc.isUpdateSupported()) {
					capabilities.canUpdate = false;
				}
				if (!lsc.isDeleteSupported()) {
					capabilities.canDelete = false;
				}
			}
			if ((graphic != null) && (this.ownershipAccessControl != null)) {
				String name = getCredentials() == null ? null : getCredentials().getUserName();
				String creator = null;
				if (!this.ownershipAccessControl.isAllowOthersToUpdate()) {
					creator = (String) graphic.getAttributeValue(this.editFieldsInfo.getCreatorField());
					capabilities.canUpdate = isOwnedBy(name, creator);
				}
				if (!this.ownershipAccessControl.isAllowOthersToDelete()) {
					if (creator == null) {
						creator = (String) graphic.getAttributeValue(this.editFieldsInfo.getCreatorField());
					}
					capabilities.canDelete = isOwnedBy(name, creator);
				}
			}
		}
		return capabilities;
	}

	public boolean isAllowGeometryUpdates() {
		return this.allowGeometryUpdates;
	}

	/**
	 * A local answer goes straight to the callback. A service answer first replaces graphics the
	 * layer already holds with the same object ids, through updateExistingGraphics, and then
	 * reaches the callback.
	 */
	public void queryFeatures( Query query,  CallbackListener<FeatureSet> callback) {
		Query preparedQuery = prepareQuery(query);

		if (canQueryLocally(preparedQuery)) {
			queryLocalFeatures(preparedQuery, new FeatureSetCallback(callback, null, true, null, true,
					true));
		} else {
			queryFeatureSet(preparedQuery, new FeatureSetCallback(callback, null, true, null, true,
					false), false);
		}
	}

	/**
	 * Object ids come from native code when possible, otherwise from an ids-only service query.
	 */
	public void queryIds( Query query,  CallbackListener<int[]> callback) {
		Query preparedQuery = prepareQuery(query);

		if (canQueryLocally(preparedQuery))
			queryLocalIds(preparedQuery, callback);
		else
			queryFeaturesAsync(preparedQuery, callback);
	}

	/**
	 * Without a native handle the query goes to the service; with one, feature collections are
	 * queried locally. Otherwise a time extent, a where clause (including a definition expression
	 * added by prepareQuery), restricted outFields or any spatial reference change sends the query
	 * to the service. SELECTION mode never queries locally.
	 */
	private boolean canQueryLocally(Query query) {
		boolean offline = false;
		if (this.nativeHandle != 0L) {
			if (this.featureCollectionMode) {
				offline = true;
			} else {
				if (query != null) {
					if (query.getTimeExtent() != null) {
						return offline;
					}
					String definition = query.getWhere();
					boolean whereCondition = (definition != null) && (definition.length() > 0);
					boolean allFields = (this.layerOptions.outFields == null)
							|| ((this.layerOptions.outFields.length == 1) && ("*".equals(this.layerOptions.outFields[0])));

					boolean srReproject = (query.getOutSpatialReference() != null)
							&& (query.getInSpatialReference() != null)
							&& (!query.getOutSpatialReference().equals(query.getInSpatialReference()));

					srReproject = (srReproject)
							|| ((query.getInSpatialReference() != null) && (!JsonUtil.isSameSpatialReference(
									query.getInSpatialReference(), getSpatialReference())));

					if ((srReproject) || (!allFields) || (whereCondition)) {
						return offline;
					}
					switch (this.layerOptions.mode) {
					case SNAPSHOT:
						// syncing becomes true when the last sync's callback completes, so
						// SNAPSHOT answers locally only from a finished fetch.
						if ((isInitialized()) && (this.syncPolicy.syncing.get())) {
							offline = true;
							if ((SpatialRelationship.INTERSECTS == query.getSpatialRelationship())
									&& (query.getGeometry() != null)
									&& ((query.getGeometry() instanceof Envelope))) {
								offline = true;
							}

						}
						break;
					case ONDEMAND:
						// ONDEMAND answers locally only for an intersects envelope that lies
						// inside getExtentEnvelope, and only after a finished sync.
						if ((isInitialized()) && (this.syncPolicy.syncing.get())) {
							if ((!whereCondition)
									&& (SpatialRelationship.INTERSECTS == query.getSpatialRelationship())
									&& (query.getGeometry() != null)
									&& ((query.getGeometry() instanceof Envelope))) {
								Envelope extent = (Envelope) query.getGeometry();

								Envelope acreage = getExtentEnvelope();
								if ((acreage != null) && (!acreage.isEmpty())) {
									offline = (acreage.getXMax() >= extent.getXMax())
											&& (acreage.getYMax() >= extent.getYMax())
											&& (acreage.getXMin() <= extent.getXMin())
											&& (acreage.getYMin() <= extent.getYMin());
								}
							}

						}

					}

				}

				Log.d("ArcGIS.ThreadPool", "local query :" + offline);
			}
		}
		return offline;
	}

	/**
	 * One field entry per service field, kept in service order by the LinkedHashMap and labelled
	 * with the alias; the object id and global id fields are hidden and read-only.
	 */
	public ArcGISPopupInfo createPopupInfo() {
		PopupInfo info = new PopupInfo();
		info.setMaxScale(getMaxScale());
		info.setMinScale(getMinScale());
		LinkedHashMap<String, PopupFieldInfo> infos = new LinkedHashMap();
		Field[] fields = getFields();
		if (fields != null) {
			for (Field field : fields) {
				PopupFieldInfo fieldInfo = new PopupFieldInfo();
				fieldInfo.setFieldName(field.getName());
				fieldInfo.setLabel(field.getAlias());
				if (((getGlobalIdField() != null) && (getGlobalIdField().equals(field.getName())))
						|| ((getObjectIdField() != null) && (getObjectIdField().equals(field.getName())))) {
					fieldInfo.setEditable(false);
					fieldInfo.setVisible(false);
				}
				infos.put(field.getName(), fieldInfo);
			}
		}
		info.setFieldInfos(infos);
		ArcGISPopupInfo popupInfo = new ArcGISPopupInfo(info);
		popupInfo.layerInfo = this.layerInfo;
		popupInfo.setWebMapFeatureCollection(this.featureCollectionMode);
		return popupInfo;
	}

	/**
	 * The template's prototype supplies the attributes; without a template only the object id key
	 * is set, with a null value.
	 */
	public Graphic createFeatureWithTemplate( FeatureTemplate template,  Geometry geometry) {
		Map<String, Object> attributes = new LinkedHashMap();
		if (template != null) {
			attributes = template.getPrototype();
		} else if ((this.objectIdField != null) && (this.objectIdField.length() > 0)) {
			attributes.put(this.objectIdField, null);
		}
		return new Graphic(geometry, null, attributes);
	}

	/**
	 * Uses the type's first template; a type without templates gives null.
	 */
	public Graphic createFeatureWithType( FeatureType type,  Geometry geometry) {
		Graphic graphic = null;
		FeatureTemplate[] templates = type.getTemplates();
		if ((templates != null) && (templates.length > 0)) {
			graphic = createFeatureWithTemplate(templates[0], geometry);
		}
		return graphic;
	}

	public boolean isTable() {
		return this.tableMode;
	}

	public FeatureType[] getTypes() {
		return this.layerInfo == null ? null : this.layerInfo.getSubTypes();
	}

	public FeatureType getType( String typeId) {
		return this.layerInfo == null ? null : this.layerInfo.getSubType(typeId);
	}

	/**
	 * Requires layerInfo, which initLayer sets.
	 */
	public FeatureTemplate[] getTemplates() {
			List<FeatureTemplate> templates = this.layerInfo.getTemplates();
			return templates == null ? null : (FeatureTemplate[]) templates.toArray(new FeatureTemplate[0]);
	}

	public String[] getOutFields() {
		return this.layerOptions.outFields == null ? null : this.layerOptions.outFields;
	}

	public String getObjectIdField() {
		return (this.objectIdField != null) && (this.objectIdField.length() > 0) ? this.objectIdField : null;
	}

	public String getTypeIdField() {
		return this.layerInfo != null ? this.layerInfo.getTypeIdField() : null;
	}

	public String getDisplayField() {
		return this.layerInfo != null ? this.layerInfo.getDisplayField() : null;
	}

	public String getGlobalIdField() {
		return this.layerInfo != null ? this.layerInfo.getGlobalIdField() : null;
	}

	/**
	 * Trims each name and appends the object id field unless it is already listed or '*' is; null
	 * or empty input clears the list, which prepareQuery then treats as all fields. Example: ["
	 * NAME "] with id field OBJECTID gives ["NAME", "OBJECTID"].
	 */
	void setOutFields( String[] outFields) {
		if ((outFields == null) || (outFields.length < 1)) {
			this.layerOptions.outFields = null;
			return;
		}
		List<String> list = new ArrayList<String>();
		for (String name : outFields) {
			list.add(name.trim());
		}

		if ((this.objectIdField != null) && (this.objectIdField.length() > 0) && (!list.contains(this.objectIdField))
				&& (!list.contains("*"))) {
			list.add(this.objectIdField);
		}

		this.layerOptions.outFields = ((String[]) list.toArray(new String[0]));
	}

	public boolean hasAttachments() {
		if ((this.layerInfo == null) || (this.featureCollectionMode)) {
			return false;
		}
		return this.layerInfo.isHasAttachments();
	}

	/**
	 * Opens url/objectId/attachments/id with f=json synchronously on the calling thread; the
	 * caller receives the stream and must close it.
	 */
	public InputStream retrieveAttachment(int objectId, int id)  throws Exception {
		if (this.featureCollectionMode) {
			throw new UnsupportedOperationException("The operation is not supported for feature collection.");
		}
		StringBuilder requestUrl = new StringBuilder(getUrl());
		requestUrl.append('/').append(Integer.valueOf(objectId)).append("/attachments/").append(Integer.valueOf(id));
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("f", "json");
		return HttpRequestHandler.openInputStream(
				requestUrl.toString(), params,
				ServiceContext.create(getUrl(), this.credentials));
	}

	/**
	 * Also stops the expiration timer; a later setExpirationInterval call starts a new one.
	 */
	public void clear() {
		removeAll();
		if (this.expirationTimer != null)
			try {
				this.expirationTimer.cancel();
			} catch (Exception ignored) {
			}
	}

	public Geometry.Type getGeometryType() {
		return this.layerInfo == null ? null : this.layerInfo.getGeometryType();
	}

	/**
	 * Bounding envelope of the extent polygon, or null when the polygon is missing or empty.
	 */
	Envelope getExtentEnvelope() {
		Polygon extent = getExtent();
		Envelope envelope = null;
		if ((extent != null) && (!extent.isEmpty())) {
			envelope = new Envelope();
			extent.queryEnvelope(envelope);
		}
		return envelope;
	}

	protected void finalize() throws Throwable {
		clear();
		super.finalize();
	}

	public LayerServiceCapabilities getCapabilities() {
		return this.layerInfo == null ? null : this.layerInfo.getCapabilities();
	}

	/**
	 * Attaches layerInfo to popup info that lacks it at the time it is read.
	 */
	public ArcGISPopupInfo getPopupInfo() {
		return getPopupInfo(0);
	}

	public ArcGISPopupInfo getPopupInfo(int layerId) {
		ArcGISPopupInfo info = (ArcGISPopupInfo) super.getPopupInfo(layerId);
		if ((info != null) && (info.layerInfo == null)) {
			info.layerInfo = this.layerInfo;
		}
		return info;
	}

	/**
	 * In feature-collection mode, web-map feature collection popups get this layer's layerInfo
	 * before they are stored.
	 */
	public void setPopupInfos( Map<Integer, ArcGISPopupInfo> popupInfos) {
		if (this.featureCollectionMode) {
			for (Map.Entry<Integer, ArcGISPopupInfo> entry : popupInfos.entrySet()) {
				ArcGISPopupInfo info = (ArcGISPopupInfo) entry.getValue();
				if ((info != null) && (info.isWebMapFeatureCollection())) {
					info.layerInfo = this.layerInfo;
				}
			}
		}
		super.setPopupInfos(popupInfos);
	}

	/**
	 * Syncs wait until the view has a size and the native layer exists.
	 */
	final boolean isViewReady() {
		return (getWidth() > 0) && (getHeight() > 0) && (this.nativeHandle != 0L);
	}

	public void recycle() {
		cancelPendingQueries();
		super.recycle();
	}

	/**
	 * Second trigger of tryInitialUpdate, after the one at the end of initLayer.
	 */
	protected void updateSpatialReferenceStatus(int SRStatus) {
		super.updateSpatialReferenceStatus(SRStatus);
		tryInitialUpdate();
	}

	protected void initialUpdate() {
		Log.d("ArcGIS.LifeCycle", "-->FeatureLayer.initContent -> update");
		updateIfNeeded();
	}

	/**
	 * The first update runs only after both the layer initialization and the spatial reference update have called
	 * this method.
	 */
	synchronized void tryInitialUpdate() {
		// The synchronized compare-and-set ensures that the call finding 1 moves the state to 2
		// and runs the first update, the call finding 0 moves it to 1 and waits, and states -1 and
		// 2 do nothing.
		if (this.initState.compareAndSet(1, 2))
			initialUpdate();
		else if (this.initState.compareAndSet(0, 1))
			Log.d("ArcGIS.LifeCycle", "-->FeatureLayer.initContent -> wait");
	}

	/**
	 * Returns -1 without a native handle or graphic; otherwise returns the id given by native
	 * code.
	 */
	int addSelectedGraphic( Graphic g) {
		int selected = -1;
		if ((this.nativeHandle != 0L) && (g != null)) {
			Geometry geometry = g.getGeometry();
			selected = nativeAddSelectedGraphic(this.nativeHandle, geometry == null ? null : GeometryEngine
					.geometryToEsriShape(geometry), JsonUtil.attributesToJson(g.getAttributes()));
		}
		return selected;
	}

	/**
	 * Applies each graphic's visible attribute through setGraphicVisible, which also records
	 * hidden object ids.
	 */
	void updateVisibility() {
		int[] ids = getGraphicIDs();
		if (ids != null)
			for (int id : ids) {
				Graphic g = getGraphic(id);
				if (g != null)
					setGraphicVisible(g.getUid(), isGraphicVisible(g));
			}
	}

	/**
	 * Records the object id in hiddenIds when hiding and drops it when showing, so resetGraphics
	 * can hide the feature again after refetches.
	 */
	public void setGraphicVisible(int gid, boolean visible) {
		super.setGraphicVisible(gid, visible);
		Graphic g = getGraphic(gid);
		if (g != null) {
			Integer oid = (Integer) g.getAttributeValue(this.objectIdField);
			if (!visible) {
				if (!this.hiddenIds.contains(oid))
					this.hiddenIds.add(oid);
			} else if (this.hiddenIds.contains(oid))
				this.hiddenIds.remove(oid);
		}
	}

	/**
	 * Looks for a key named visible in any case. A numeric zero hides the graphic, any other
	 * integer shows it, and a missing, null or non-numeric value leaves it visible; for example
	 * "0" hides, "1" shows and "yes" shows.
	 */
	boolean isGraphicVisible( Graphic graphic) {
		boolean visible = true;
		Map<String, Object> attributes = graphic.getAttributes();
		if ((attributes != null) && (attributes.keySet() != null))
			for (Iterator<String> itr = attributes.keySet().iterator(); itr.hasNext();) {
				String key = (String) itr.next();
				if (key.equalsIgnoreCase("visible")) {
					Object visibleVal = attributes.get(key);
					if (visibleVal != null)
						try {
							visible = Integer.parseInt(visibleVal.toString()) != 0;
						} catch (NumberFormatException ignored) {
						}
					break;
				}
			}
		return visible;
	}

	/**
	 * Copies the query into service parameters, sending object ids in their long form and the time
	 * extent only for time-aware layers.
	 */
	private QueryParams toServiceQuery( Query query) {
		QueryParams serviceQuery = new QueryParams();
		serviceQuery.setWhere(query.getWhere());
		serviceQuery.setText(query.getText());

		serviceQuery.setGeometry(query.getGeometry());
		serviceQuery.setSpatialRelationship(query.getSpatialRelationship());
		serviceQuery.setInSpatialReference(query.getInSpatialReference());
		serviceQuery.setOutSpatialReference(query.getOutSpatialReference());
		serviceQuery.setReturnGeometry(query.isReturnGeometry());
		serviceQuery.setOutFields(query.getOutFields());

		serviceQuery.setObjectIds(query.getObjectIdsInLong());
		serviceQuery.setReturnIdsOnly(query.isReturnIdsOnly());
		serviceQuery.setMaxAllowableOffset(query.getMaxAllowableOffset());
		if (isTimeAware()) {
			serviceQuery.setTimeExtent(query.getTimeExtent());
		}
		return serviceQuery;
	}

	public EditFieldsInfo getEditFieldsInfo() {
		return this.editFieldsInfo;
	}

	public OwnershipBasedAccessControlForFeatures getOwnershipBasedAccessControlForFeatures() {
		return this.ownershipAccessControl;
	}

	/**
	 * Requires initialization, since the time info is read from layerInfo.
	 */
	public boolean isTimeAware() {
		return (isInitialized()) && (this.layerInfo.getTimeInfo() != null);
	}

	public TimeExtent getTimeExtent() {
		return isTimeAware() ? this.layerInfo.getTimeInfo().getTimeExtent() : null;
	}

	public TimeExtent getTimeInterval() {
		return this.timeInterval;
	}

	/**
	 * After initialization, only a non-null range marks the policy dirty; setting null does not.
	 * refresh then syncs if the policy needs it.
	 */
	public void setTimeInterval( TimeExtent range) {
		this.timeInterval = range;
		if ((isInitialized()) && (!this.syncPolicy.dirty) && (range != null)) {
			this.syncPolicy.dirty = true;
		}
		refresh();
	}

	public TimeInfo getTimeInfo() {
		return isTimeAware() ? this.layerInfo.getTimeInfo() : null;
	}

	public double getConstraintFactor() {
		return this.constraintFactor;
	}

	/**
	 * Values above 1, and NaN, become 1.0; anything else is kept. Example: 2.5 gives 1.0, and 0.2
	 * stays 0.2.
	 */
	public void setConstraintFactor(double factor) {
		this.constraintFactor = (!(factor <= 1.0D) ? 1.0D : factor);
	}

	public boolean isLastQueryExceededTransferLimit() {
		return this.lastQueryExceededLimit;
	}

	/**
	 * Accepted only in ONDEMAND mode with a known service version that does not start with "10.0";
	 * otherwise the flag stays unchanged and a message is logged.
	 */
	public void setRequeryIfExceededTransferLimit(boolean required) {
		String version = this.layerInfo == null ? null : this.layerInfo.getVersion();
		if ((version != null) && (!version.startsWith("10.0")) && (this.layerOptions != null)
				&& (this.layerOptions.mode == MODE.ONDEMAND))
			this.requeryIfExceededTransferLimit = required;
		else {
			Log.i("ArcGIS", "Exceeded transfer limit is not supported. Please ensure you are using at least ArcGIS 10.1 or later, and that you are in ONDEMAND mode.");
		}
	}

	public boolean isRequeryIfExceededTransferLimit() {
		return this.requeryIfExceededTransferLimit;
	}

	/**
	 * Mirrors the selection into selectedIds by object id so it survives refetches through
	 * resetGraphics.
	 */
	public void setSelectedGraphics(int[] ids, boolean selected) {
		super.setSelectedGraphics(ids, selected);
		if (ids != null)
			for (int id : ids) {
				Graphic g = getGraphic(id);
				if (g != null) {
					Integer oid = (Integer) g.getAttributeValue(this.objectIdField);
					if (selected) {
						if (!this.selectedIds.contains(oid))
							this.selectedIds.add(oid);
					} else if (this.selectedIds.contains(oid))
						this.selectedIds.remove(oid);
				}
			}
	}

	public void clearSelection() {
		super.clearSelection();
		this.selectedIds.clear();
	}

	/**
	 * Also forgets the selected, persisted and hidden object ids.
	 */
	public void removeAll() {
		super.removeAll();
		this.selectedIds.clear();
		this.persistedIds.clear();
		this.hiddenIds.clear();
	}

	/**
	 * Removes the graphic's object id from all three id lists before removing the graphic; an
	 * unknown uid does nothing, not even the base removal.
	 */
	public void removeGraphic(int uid) {
		Graphic g = getGraphic(uid);
		if (g != null) {
			Integer oid = (Integer) g.getAttributeValue(this.objectIdField);
			this.selectedIds.remove(oid);
			this.persistedIds.remove(oid);
			this.hiddenIds.remove(oid);
			super.removeGraphic(uid);
		}
	}

	/**
	 * Persisted features are kept by resetGraphics even when a fetch no longer returns them.
	 */
	public void setPersistedGraphics( int[] ids, boolean persisted) {
		if (ids != null)
			for (int id : ids) {
				Graphic g = getGraphic(id);
				if (g != null) {
					Integer oid = (Integer) g.getAttributeValue(this.objectIdField);
					if (persisted) {
						if (!this.persistedIds.contains(oid))
							this.persistedIds.add(oid);
					} else if (this.persistedIds.contains(oid))
						this.persistedIds.remove(oid);
				}
			}
	}

	public void clearPersistedGraphics() {
		this.persistedIds.clear();
	}

	/**
	 * The native calls work on the layer's nativeHandle and receive shapes in the byte form
	 * produced by GeometryEngine.geometryToEsriShape.
	 */
	native int nativeAddSelectedGraphic(long handle, byte[] shape, String attributesJson);

	native String nativeGetSelectionSymbol(long handle);

	native int[] nativeQueryFeaturesGID(long handle, int[] objectIds, byte[] shape,
			String objectIdField);

	native int[] nativeQueryOIDs(long handle, int[] objectIds, byte[] shape, String objectIdField);

	native void nativeSetSelectionSymbol(long handle, String symbolJson);

	/**
	 * Keeps the layer's graphics in sync with the service by fetching all features at once (SNAPSHOT mode).
	 */
	class SyncPolicy implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Set when the fetched features are out of date; each fetching policy clears it only once
		 * a fetch is actually about to be sent.
		 */
		boolean dirty = true;

		/**
		 * Starts true for feature collections, which never fetch; otherwise it is reset to false
		 * at the start of each sync and set by the fetch callback, and canQueryLocally reads it.
		 */
		AtomicBoolean syncing = new AtomicBoolean(ArcGISFeatureLayer.this.featureCollectionMode);

		SyncPolicy() {
		}

		/**
		 * Returns false in every case; feature collections simply clear the dirty flag.
		 */
		public boolean syncIfNeeded() {
			if (this.dirty) {
				if (ArcGISFeatureLayer.this.featureCollectionMode) {
					this.dirty = false;
				} else {
					syncWithServer(true);
				}
			}
			return false;
		}

		/**
		 * A view that is not ready returns before dirty is cleared, so the next updateIfNeeded
		 * tries again. The where clause 1=1 matches every feature, and the callback sends the
		 * result through resetGraphics and then sets syncing.
		 */
		public void syncWithServer(boolean refresh) {
			if (ArcGISFeatureLayer.this.featureCollectionMode) {
				return;
			}
			Log.d("ArcGIS.ThreadPool", "FeatureLayer sync with server:SNAPSHOT mode");

			this.syncing.getAndSet(false);
			if (!ArcGISFeatureLayer.this.isViewReady()) {
				return;
			}
			ArcGISFeatureLayer.this.cancelPendingQueries();

			this.dirty = false;
			Query q = new Query();

			q.setWhere("1=1");

			ArcGISFeatureLayer.this.queryFeatureSet(ArcGISFeatureLayer.this.prepareQuery(q), new ArcGISFeatureLayer.FeatureSetCallback(null, null, false, this.syncing, false, false), true);
		}
	}

	/**
	 * Fetches only the features within a buffered envelope around the current extent (ONDEMAND mode).
	 */
	class OnDemandSyncPolicy extends SyncPolicy {
		private static final long serialVersionUID = 1L;
		private Envelope lastEnvelope = null;

		OnDemandSyncPolicy() {
			super();
		}

		/**
		 * Fetches when dirty, on the first call, when the view leaves the buffered envelope, or
		 * when the view has zoomed in past constraintFactor; returns true while the buffer still
		 * serves the view.
		 */
		public boolean syncIfNeeded() {
			boolean in = true;

			Envelope env = ArcGISFeatureLayer.this.getExtentEnvelope();
			if (ArcGISFeatureLayer.this.featureCollectionMode)
				this.dirty = false;
			else if ((this.dirty) || (this.lastEnvelope == null) || (!isEnvelopeCovered(this.lastEnvelope, env))
					|| (isZoomedEnough(env))) {
				syncWithServer(true);
				in = false;
			}

			return in;
		}

		/**
		 * Pending queries are cancelled before readiness is checked; the buffered envelope is
		 * recorded here and on the layer before the query is sent.
		 */
		public void syncWithServer(boolean refresh) {
			if (ArcGISFeatureLayer.this.featureCollectionMode) {
				return;
			}
			Log.d("ArcGIS.ThreadPool", "FeatureLayer sync with server:ONDEMAND mode");

			Envelope extent = ArcGISFeatureLayer.this.getExtentEnvelope();
			this.syncing.getAndSet(false);
			ArcGISFeatureLayer.this.cancelPendingQueries();
			if ((!ArcGISFeatureLayer.this.isViewReady()) || (extent == null) || (extent.isEmpty())) {
				return;
			}
			this.lastEnvelope = expandEnvelope(extent);

			this.dirty = false;
			ArcGISFeatureLayer.this.lastEnvelope = this.lastEnvelope;

			queryEnvelope(this.lastEnvelope, ArcGISFeatureLayer.this.getSpatialReference());
		}

		/**
		 * The callback gets the envelope and syncing flag, and with insertOnly and updateOnly
		 * false it sends the result through resetGraphics.
		 */
		private void queryEnvelope(final Envelope env, SpatialReference sr) {
			if ((env != null) && (!env.isEmpty())) {
				Query q = new Query();
				q.setGeometry(env);
				q.setInSpatialReference(sr);

				ArcGISFeatureLayer.this.queryFeatureSet(ArcGISFeatureLayer.this.prepareQuery(q), new ArcGISFeatureLayer.FeatureSetCallback(null, env, false, this.syncing, false, false), true);
			}
		}

		/**
		 * Scales the view about its centre by bufferFactor; for example, a 100 by 50 view with
		 * factor 3 becomes 300 by 150 on the same centre. If the result covers the whole projected
		 * full extent, the full extent is used instead.
		 */
		private Envelope expandEnvelope(Envelope env) {
			if ((env == null) || (env.isEmpty()) || (!(ArcGISFeatureLayer.this.bufferFactor > 1.0D))) {
				return env;
			}
			Envelope extent = ArcGISFeatureLayer.this.getProjectedExtent();

			Point center = env.getCenter();

			double width = env.getWidth() * ArcGISFeatureLayer.this.bufferFactor;

			double heigth = env.getHeight() * ArcGISFeatureLayer.this.bufferFactor;
			Envelope result = new Envelope(center, width, heigth);
			result.normalize();
			if ((extent != null) && (result.contains(extent))) {
				result = extent;
			}
			return result;
		}

		/**
		 * Missing or empty envelopes count as not covered. A view inside the old buffer is covered
		 * unless requery on transfer limit is on and the last result was truncated, and a buffer
		 * that contains the whole projected extent covers any view.
		 */
		private boolean isEnvelopeCovered(Envelope old, Envelope current) {
			boolean inside = true;
			Envelope extent = ArcGISFeatureLayer.this.getProjectedExtent();
			if ((old != null) && (!old.isEmpty()) && (current != null) && (!current.isEmpty())) {
				boolean contained = (old.getXMin() <= current.getXMin()) && (old.getXMax() >= current.getXMax())
						&& (old.getYMin() <= current.getYMin()) && (old.getYMax() >= current.getYMax());

				if (contained) {
					if ((ArcGISFeatureLayer.this.requeryIfExceededTransferLimit)
							&& (ArcGISFeatureLayer.this.lastQueryExceededLimit))
						inside = false;
				} else if ((extent == null) || (extent.isEmpty()) || (!old.contains(extent))) {
					// a buffer clamped at one edge of the full extent still covers views that stay inside it
					if ((ArcGISFeatureLayer.this.lastQueryExceededLimit) || (extent == null) || (extent.isEmpty())) {
						inside = false;
					} else if (old.getXMin() < extent.getXMin()) {
						// For a buffer overhanging the left edge, only the view's right side has
						// to fall within the buffer horizontally, while vertically the view must
						// lie strictly inside; the next three branches do the same for the other
						// edges.
						inside = (current.getXMax() > old.getXMin()) && (current.getXMax() < old.getXMax())
								&& (current.getYMin() > old.getYMin()) && (current.getYMax() < old.getYMax());
					} else if (old.getXMax() > extent.getXMax()) {
						inside = (current.getXMin() < old.getXMax()) && (current.getXMin() > old.getXMin())
								&& (current.getYMin() > old.getYMin()) && (current.getYMax() < old.getYMax());
					} else if (old.getYMin() < extent.getYMin()) {
						inside = (current.getYMax() > old.getYMin()) && (current.getYMax() < old.getYMax())
								&& (current.getXMin() > old.getXMin()) && (current.getXMax() < old.getXMax());
					} else if (old.getYMax() > extent.getYMax()) {
						inside = (current.getYMin() < old.getYMax()) && (current.getYMin() > old.getYMin())
								&& (current.getXMin() > old.getXMin()) && (current.getXMax() < old.getXMax());
					} else {
						inside = false;
					}
				}
			} else {
				inside = false;
			}
			Log.d("ArcGIS.ThreadPool", "in buffer: " + inside);
			return inside;
		}

		/**
		 * Compares against the layer's lastEnvelope; with constraintFactor 0.1 and a 3000 by 1500
		 * buffer, a view 250 wide or 120 high triggers a refetch.
		 */
		private boolean isZoomedEnough(Envelope current) {
			boolean enoughZoomed = false;
			if ((ArcGISFeatureLayer.this.lastEnvelope != null) && (!ArcGISFeatureLayer.this.lastEnvelope.isEmpty())
					&& (current != null) && (!current.isEmpty())) {
				enoughZoomed = (current.getWidth() < ArcGISFeatureLayer.this.lastEnvelope.getWidth()
						* ArcGISFeatureLayer.this.constraintFactor)
						|| (current.getHeight() < ArcGISFeatureLayer.this.lastEnvelope.getHeight()
								* ArcGISFeatureLayer.this.constraintFactor);
			}

			Log.d("ArcGIS.ThreadPool", "zoomed enough: " + enoughZoomed);
			return enoughZoomed;
		}
	}

	/**
	 * Never syncs with the service; only selected features are shown (SELECTION mode).
	 */
	class SelectionSyncPolicy extends SyncPolicy {
		private static final long serialVersionUID = 1L;

		public SelectionSyncPolicy() {
			super();
			// Starts clean, and since syncIfNeeded and syncWithServer do nothing, a later dirty
			// flag never leads to a fetch.
			this.dirty = false;
		}

		public boolean syncIfNeeded() {
			return true;
		}

		public void syncWithServer(boolean refresh) {
		}
	}

	/**
	 * Bridges a query result to the layer: with applyToLayer false it chooses selection, update,
	 * insert or full reset, in that order of precedence, and then sets completionFlag. The user
	 * callback, if any, receives the result last in every case.
	 */
	class FeatureSetCallback implements CallbackListener<FeatureSet> {
		boolean active = true;

		final CallbackListener<FeatureSet> callback;

		final Envelope envelope;

		final ArcGISFeatureLayer.SELECTION_METHOD selectionMethod;

		final AtomicBoolean completionFlag;

		final boolean insertOnly;

		final boolean updateOnly;

		final boolean applyToLayer;

		/**
		 * Selection form: no envelope, and insertOnly is false.
		 */
		FeatureSetCallback( final CallbackListener<FeatureSet> callback,
				 ArcGISFeatureLayer.SELECTION_METHOD selectionMethod,  final AtomicBoolean completionFlag,
				boolean updateOnly, boolean applyToLayer) {
			this.callback = callback;
			this.envelope = null;
			this.selectionMethod = selectionMethod;
			this.completionFlag = completionFlag;
			this.insertOnly = false;
			this.updateOnly = updateOnly;
			this.applyToLayer = applyToLayer;
		}

		FeatureSetCallback( final CallbackListener<FeatureSet> callback,
				 Envelope envelope, boolean insertOnly,
				 final AtomicBoolean completionFlag, boolean updateOnly, boolean applyToLayer) {
			this.callback = callback;
			this.envelope = envelope;
			this.selectionMethod = null;
			this.completionFlag = completionFlag;
			this.insertOnly = insertOnly;
			this.updateOnly = updateOnly;
			this.applyToLayer = applyToLayer;
		}

		public void onError( Throwable e) {
			Log.e("ArcGIS", "ArcGISFeatureLayer.FeatureSetCallback.onError", e);

			if (this.callback != null) {
				this.callback.onError(e);
			} else {
				Log.e("ArcGIS", "FeatureSetCallback.onError", e);
			}
		}

		public void onCallback( FeatureSet result) {
			// An interrupted thread, as after cancelPendingQueries, leaves the layer untouched and
			// completionFlag unset, though the user callback still runs.
			if (Thread.currentThread().isInterrupted()) {
				Log.d("ArcGIS.ThreadPool", "XXXXX" + ArcGISFeatureLayer.this.getUrlHashCode() + ", onCallback");
			} else {
				try {
					// Recorded for every result, including selections and plain queries, so
					// isEnvelopeCovered sees the latest value.
					ArcGISFeatureLayer.this.lastQueryExceededLimit = (result != null) && result.isExceededTransferLimit();
					if (!this.applyToLayer)
						if (this.selectionMethod != null) {
							Log.d("ArcGIS.ThreadPool", "+++ toSelections,selectionMode:" + this.selectionMethod);

							ArcGISFeatureLayer.this.applySelection(result,  this.selectionMethod);
						} else if (this.updateOnly) {
							Log
									.d("ArcGIS.ThreadPool", "+++ toGraphics: update existed only");

							ArcGISFeatureLayer.this.updateExistingGraphics(result == null ? null : result
									.getGraphics());
						} else if (this.insertOnly) {
							Log.d("ArcGIS.ThreadPool", "+++ toGraphics: insert");

							ArcGISFeatureLayer.this.insertGraphics(result == null ? null : result.getGraphics());
						} else {
							ArcGISFeatureLayer.this.resetGraphics(result);
						}
					if (this.completionFlag != null)
						this.completionFlag.getAndSet(true);
				} catch (Exception e) {
					// A failure while applying the result is reported through onError, and the
					// user callback below still receives the result.
					onError(e);
				}
			}
			if (this.callback != null)
				this.callback.onCallback(result);
		}
	}
}

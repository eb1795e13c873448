/*
 * Hosts either a Google map or an ArcGIS map in one fragment container, and uses ArcGIS only when
 * the program's GIS services yield at least one base layer. onCreate reads the intent extras and
 * runs the subclass hooks, then selectMapType picks the map. For ArcGIS, MapView status callbacks
 * reach initArcMap, which selects the first base layer, stacks every layer in order and starts
 * location tracking. Each ArcServiceLayer wraps one service, tracks whether it has loaded and
 * reports back through onStatusChanged so the activity can reorder or show it. Location fixes move
 * the view to the user, and a touch routed to onTouch stops ArcGIS auto-pan.
 */
package com.vellevan.collectlibrary;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.LocationDisplayManager;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISDynamicMapServiceLayer;
import com.esri.android.map.ags.ArcGISLocalTiledLayer;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.ogc.KMLLayer;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.symbol.MarkerSymbol;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.vellevan.collectlibrary.controls.LayerDialog;
import com.vellevan.collectlibrary.controls.LayerSelectionChangedListener;
import com.vellevan.collectlibrary.helpers.AppHelper;
import com.vellevan.collectlibrary.helpers.ArcMapFragment;
import com.vellevan.collectlibrary.helpers.GISHelper;
import com.vellevan.collectlibrary.helpers.GISItems;
import com.vellevan.collectlibrary.helpers.MapHelper;
import com.vellevan.collectlibrary.helpers.ProgramHelper;
import com.vellevan.collectlibrary.helpers.ToastMaster;
import com.vellevan.collectlibrary.helpers.WebServiceHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Subclasses supply the layout, the title, the ArcGIS marker symbols, the existing points and the
 * tap handling through the abstract hooks. This class owns the map choice, the layer stacking and
 * the location behaviour.
 */
public abstract class MapActivity extends LocationAwareActivity implements OnStatusChangedListener,
        OnSingleTapListener, LayerSelectionChangedListener, View.OnTouchListener {
    private static final long serialVersionUID = 1L;

    public static final String INTENT_EXTRA_PROGRAM_ID = "program_id";
    /**
     * Request codes a caller can pass under INTENT_EXTRA_REQ_CODE. This class only stores the
     * value in reqCode and never branches on it.
     */
    public static final int INTENT_POLYGON_QUESTION = 1;
    public static final int INTENT_PICK_YOUR_LOCATION = 2;
    public static final int INTENT_PICK_YOUR_LOCATION_GPS_QUESTION = 3;
    public static final int INTENT_POLYLINE_QUESTION = 4;
    public static final int INTENT_IDENTIFY_QUESTION = 5;
    public static final String INTENT_EXTRA_REQ_CODE = "request_code";
    public static final String TITLE = "Title";

    /**
     * Static, so one value is shared by every instance of every subclass. onCreate resets it to
     * true.
     */
    static boolean isDataLoading = true;

    /**
     * Set by chooseGoogleMap or chooseArcGISMap. It selects which menu is inflated, which branch
     * location updates take and whether ArcGIS tracking may start.
     */
    protected boolean isGoogleMap;
    protected BitmapDescriptor markerIcon;
    protected BitmapDescriptor emptyIcon;
    protected ArcMapFragment arcGISfragment;
    protected LinearLayout fragmentContainer;
    protected GoogleMap googleMap;
    protected TouchGoogleMapFragment googleMapFragment;
    /**
     * Cleared in onDestroy. The initial capacity of 25 only sizes the backing array and does not
     * limit the list.
     */
    protected final List<Point> arcPointList = new ArrayList<>(25);
    protected boolean locationChanged = false;
    protected boolean userTouch = false;
    protected MapView arcMap;
    protected Marker currentLocMarker;
    protected int programId;
    protected int reqCode;
    /**
     * Holds the id that arcMap.addLayer returned for the graphics layer. orderArcMap uses it to
     * remove that layer before adding it again on top.
     */
    protected int graphicsLayerId;
    protected GraphicsLayer arcGisGraphicLayer;
    /**
     * onPostResume dereferences googleMap when this flag and isGoogleMap are both true, so
     * googleMap must be non-null whenever this is set.
     */
    protected boolean isMapSet;
    protected ViewGroup parentView;

    /**
     * Guards startTrackingArcGIS and stopTrackingArcGIS so that each one acts only when the
     * tracking state actually changes.
     */
    private final AtomicBoolean trackingArcGIS = new AtomicBoolean(false);

    /**
     * Keyed by service id. Each ArcServiceLayer also names its Layer with that id, so
     * onStatusChanged can map a Layer back to its wrapper.
     */
    protected final SparseArray<ArcServiceLayer> layerLookup = new SparseArray<>(20);
    /**
     * baseLayers and overLayLayers keep the order in which loadArcLayers found the services, and
     * orderArcMap stacks the layers on the map in that same order.
     */
    protected final List<ArcServiceLayer> baseLayers = new ArrayList<>(10);
    protected final List<ArcServiceLayer> overLayLayers = new ArrayList<>(10);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelper.applySharedTheme(this);
        // Must run before the findViewById calls below, because the layout supplies
        // fragment_container and vg.
        setContentView(getContentResourceId());

        String title = null;
        Bundle extras = null;

        if (getIntent() != null) {
            extras = getIntent().getExtras();
        }

        if (extras != null) {
            if (extras.containsKey(TITLE)) {
                title = extras.getString(TITLE);
            }
            // A missing or -1 program id falls back to the current program. When there are no
            // extras at all, programId and reqCode both stay 0.
            programId = extras.getInt(INTENT_EXTRA_PROGRAM_ID, -1);
            if (programId == -1) {
                programId = ProgramHelper.getCurrentProgram();
            }
            reqCode = extras.getInt(INTENT_EXTRA_REQ_CODE, 0);
        }
        // Defaults to Google so the menu and the location code have a mode to use; selectMapType
        // may switch to ArcGIS.
        isGoogleMap = true;
        fragmentContainer = (LinearLayout) findViewById(R.id.fragment_container);

        // Created up front so that orderArcMap can always add it and onDestroy can recycle it,
        // whichever map type is chosen.
        arcGisGraphicLayer = new GraphicsLayer();
        parentView = (ViewGroup) findViewById(R.id.vg);
        isDataLoading = true;
        setupTitle(title);
        // Subclass setup runs before selectMapType, so subclass state exists before any map
        // fragment is attached or any status callback arrives.
        doPrivateCreation(savedInstanceState);
        selectMapType();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void refreshMap() {
        if (arcMap != null) {
            arcMap.refreshDrawableState();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu resource is chosen from isGoogleMap at the time the menu is created.
        if (isGoogleMap) {
            inflater.inflate(R.menu.gms_map_menu, menu);
        } else {
            inflater.inflate(R.menu.arc_map_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Icons mirror the live map state. Satellite or any other non-normal map type shows the
        // green icon; a normal map, or no map yet, shows the white icon. Traffic follows the same
        // scheme.
        if (isGoogleMap) {
            MenuItem item = menu.findItem(R.id.action_satellite);
            if(googleMap != null && googleMap.getMapType() != GoogleMap.MAP_TYPE_NORMAL){
                if(item != null) {
                    item.setIcon(R.drawable.satellite_green);
                }
            }
            else {
                if(item != null) {
                    item.setIcon(R.drawable.satellite_white);
                }
            }

            item = menu.findItem(R.id.action_traffic);
            if(googleMap != null && googleMap.isTrafficEnabled() ) {
                if(item != null) {
                    item.setIcon(R.drawable.traffic_green);
                }
            }
            else {
                if(item != null) {
                    item.setIcon(R.drawable.traffic_white);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int itemId = item.getItemId();
        if (itemId == R.id.action_overlay) {
            LayerDialog ld = new LayerDialog();
            ld.setupAdapter(this, R.layout.overlay_multi, overLayLayers);
            ld.show(getSupportFragmentManager(), "overlay");
            result = true;
        }
        else if (itemId == R.id.action_layers) {
            LayerDialog ld = new LayerDialog();
            ld.setupAdapter(this, R.layout.row_baselayer, baseLayers);
            ld.show(getSupportFragmentManager(), "layers");
            result = true;
        }
        else if (itemId == R.id.action_satellite) {
            // While googleMap is still null, the toggle does nothing, but the menu is still
            // invalidated.
            if (googleMap == null) {
                // map not ready yet
            } else if (googleMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            } else {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
            // Invalidating makes onPrepareOptionsMenu run again, so the icon matches the new map
            // type.
            supportInvalidateOptionsMenu();
            result = true;
        }
        else if (itemId == R.id.action_traffic) {
            if (googleMap == null) {
                // map not ready yet
            } else if (!googleMap.isTrafficEnabled()) {
                googleMap.setTrafficEnabled(true);
            } else {
                googleMap.setTrafficEnabled(false);
            }
            supportInvalidateOptionsMenu();
            result = true;
        }
        else if (itemId == R.id.action_gps) {
            if (isGoogleMap) {
                // Clearing userTouch lets zoomToLocation animate the camera again.
                userTouch = false;
                Location loc = super.getLocation();
                zoomToLocation(loc);
            } else {
                Location loc = getLocation();
                if (arcMap != null) {
                    // When Login.autologin is set, the map goes to the fixed debug point instead
                    // of the device fix.
                    if (!Login.autologin) {
                        // convertToMapPoint can return null, and then the map does not move,
                        // although tracking still starts below.
                        Point pt = arcGISfragment.convertToMapPoint(loc);
                        if (pt != null) {
                            arcMap.zoomTo(pt, 4800);
                        }
                    } else {
                        goToDebugLocation();
                    }
                    // Turns auto-pan back on after a touch has stopped it through onTouch.
                    startTrackingArcGIS();
                }
            }
            result = true;
        }
        else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The built-in my-location button is hidden and this activity becomes the map's
        // LocationSource, so fixes come from the superclass location manager.
        if (isMapSet && isGoogleMap) {
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            googleMap.setLocationSource(this);
        }
    }


    /**
     * Builds one ArcServiceLayer per service, registers it by id and sorts it into the base list
     * or the overlay list. A service whose constructor throws, for example on a null provider, is
     * skipped with a stack trace. Example: providers BASE_TILED and OVERLAY_DYN give one base
     * layer and one overlay and return true, while OVERLAY_KML alone returns false. When two
     * services share an id, the later one replaces the earlier one in layerLookup but both stay in
     * the lists.
     */
    protected boolean loadArcLayers() {
        boolean baseServiceFound = false;
        GISHelper gishelper = new GISHelper();
        ArrayList<GISItems.MapService> mapServices = gishelper.getGISServices(programId);

        if ((mapServices != null) && !(mapServices.size() == 0)) {
            for (GISItems.MapService m : mapServices) {
                try {
                    ArcServiceLayer serviceLayer = new ArcServiceLayer(m, this);
                    int id = serviceLayer.serviceId;
                    layerLookup.put(id, serviceLayer);
                    if (serviceLayer.baseLayer) {
                        baseServiceFound = true;
                        baseLayers.add(serviceLayer);
                    }
                    else {
                        overLayLayers.add(serviceLayer);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return baseServiceFound;
    }

    /**
     * If the container already holds one child, the Google fragment replaces it on the back stack;
     * otherwise it is added with its own tag. googleMap stays null until the delayed setGoogleMap
     * runs, and the menu toggles and zoomToLocation check for that.
     */
    protected void chooseGoogleMap() {
        isGoogleMap = true;
        if (googleMapFragment == null) {
            googleMapFragment = new TouchGoogleMapFragment();
        }
        if (fragmentContainer.getChildCount() == 1) {
            FragmentTransaction ftReplace = getSupportFragmentManager().beginTransaction();
            ftReplace.replace(R.id.fragment_container, googleMapFragment);
            ftReplace.addToBackStack(null);
            ftReplace.commit();
        } else {
            FragmentTransaction ftAdd = getSupportFragmentManager().beginTransaction();
            ftAdd.add(R.id.fragment_container, googleMapFragment, "gg1").commit();
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setGoogleMap();
            }
        }, 1000);
    }

    protected void setGoogleMap() {
        // The icons are set before googleMap is read, so markerIcon exists by the time
        // zoomToLocation can run.
        setupGoogleMapMarkerSymbols();
        if (googleMapFragment != null) {
            googleMap = googleMapFragment.getMap();
        }
    }

    /**
     * Stacks the base layers first, then the overlays, and the graphics layer last, so points draw
     * on top. A layer is removed only when its recorded id still maps to the same object. It is
     * then added again, and its new id is stored, so the final stack matches the list order. Every
     * layer is added whether or not it is visible.
     */
    protected void orderArcMap() {
        if (arcMap != null) {
            for (ArcServiceLayer serviceLayer : baseLayers) {
                Layer layer = serviceLayer.layer;
                if (layer != null) {
                    // Visibility is set before adding, so an unselected or unloaded layer goes
                    // onto the map hidden.
                    serviceLayer.updateVisiblity();
                    // remove the layer if it was already added, so it is re-added in order
                    if(serviceLayer.getLayerId() != -1) {
                        Layer lob2 = arcMap.getLayerByID(serviceLayer.getLayerId());
                        if (lob2 == layer) {
                            arcMap.removeLayer(lob2);
                        }
                    }
                    long newLayerId = arcMap.addLayer(layer);
                    serviceLayer.setLayerId(newLayerId);
                }
            }

            for (ArcServiceLayer serviceLayer : overLayLayers) {
                Layer layer = serviceLayer.layer;
                if (layer != null) {
                    serviceLayer.updateVisiblity();
                    // remove the layer if it was already added, so it is re-added in order
                    if(serviceLayer.getLayerId() != -1) {
                        Layer lob2 = arcMap.getLayerByID(serviceLayer.getLayerId());
                        if (lob2 == layer) {
                            arcMap.removeLayer(lob2);
                        }
                    }
                    long newLayerId = arcMap.addLayer(layer);
                    serviceLayer.setLayerId(newLayerId);
                }
            }

            // Starts with the default value 0, not -1, so the first call looks up id 0 and removes
            // only if that lookup returns this same graphics layer.
            if(graphicsLayerId != -1) {
                Layer alob = arcMap.getLayerByID(graphicsLayerId);
                if (alob == arcGisGraphicLayer) {
                    arcMap.removeLayer(arcGisGraphicLayer);
                }
            }
            // addLayer returns a long, which is narrowed to int to fit the field.
            graphicsLayerId = (int) arcMap.addLayer(arcGisGraphicLayer);
            refreshMap();
        }
    }

    /**
     * Selects only the first base layer and deselects every overlay, then stacks the layers.
     * Example: three base layers give selections true, false, false. With no base layers, nothing
     * is selected.
     */
    protected void initializeLayerLists() {
        boolean firstOne = true;
        for (ArcServiceLayer serviceLayer : baseLayers) {
            if (firstOne) {
                firstOne = false;
                serviceLayer.select(true);
            }
            else {
                serviceLayer.select(false);
            }
        }

        for (ArcServiceLayer serviceLayer : overLayLayers) {
            serviceLayer.select(false);
        }

        orderArcMap();
    }

    /**
     * Uses the same add-or-replace rule as chooseGoogleMap. arcMap itself is read later, in
     * initArcMap, once the MapView reports INITIALIZED.
     */
    private void chooseArcGISMap() {
        isGoogleMap = false;
        if (arcGISfragment == null) {
            arcGISfragment = new ArcMapFragment();
        }
        if (fragmentContainer.getChildCount() == 1) {
            FragmentTransaction ftReplace = getSupportFragmentManager().beginTransaction();
            ftReplace.replace(R.id.fragment_container, arcGISfragment);
            ftReplace.addToBackStack(null);
            ftReplace.commit();
        } else {
            FragmentTransaction ftAdd = getSupportFragmentManager().beginTransaction();
            ftAdd.add(R.id.fragment_container, arcGISfragment, "gg2").commit();
        }
    }

    /**
     * Example: no services leads straight to the Google map; services with only overlays show the
     * invalid-layers toast and also fall back to Google; any base layer selects ArcGIS.
     */
    protected void selectMapType() {
        GISHelper gishelper = new GISHelper();

        ArrayList<GISItems.MapService> mapServices = gishelper.getGISServices(programId);

        boolean okArcGis = false;
        if (mapServices != null && !mapServices.isEmpty()) {
            boolean ok = loadArcLayers();
            if (!ok) {
                ToastMaster.showLongToast(this, getString(R.string.error_invalid_map_layers));
            }
            else {
                okArcGis = true;
            }
        }

        if (!okArcGis) {
            chooseGoogleMap();
        }
        else {
            chooseArcGISMap();
        }
    }

    @Override
    public void onSingleTap(float x, float y) {
        handleSingleTap(x, y);
    }

    /**
     * Three kinds of source arrive here. A MapView starts or logs initialization. A raw Layer is
     * matched back to its wrapper through its numeric name. An ArcServiceLayer reports
     * INITIALIZED, which triggers a restack, or reports LAYER_LOADED, which it sends only when
     * showOnReady is set.
     */
    @Override
    public void onStatusChanged(Object source, STATUS status) {
        if (source instanceof MapView) {
            if (status == STATUS.INITIALIZED) {
                initArcMap();
            }
            else if (status == STATUS.INITIALIZATION_FAILED) {
                Log.d("MapActivity", "MapActivity.onStatusChanged - Could not get the arc map to initialize");
            }
        }
        else if (source instanceof Layer) {
            Layer layer = (Layer) source;
            if(status == STATUS.LAYER_LOADING_FAILED || status == STATUS.LAYER_LOADED) {
                String name = layer.getName();
                try {
                    // A layer named by service display name rather than id, as loadLocalLayer does
                    // after a download, fails this parse and skips the lookup. A refresh still
                    // follows on LAYER_LOADED.
                    int id = Integer.parseInt(name);
                    ArcServiceLayer serviceLayer = layerLookup.get(id);
                    if (serviceLayer != null) {
                        // Passes the status on first, so layerStatus is updated before
                        // updateVisiblity checks it.
                        serviceLayer.onStatusChanged(layer, status);
                        serviceLayer.updateVisiblity();
                    }
                } catch (NumberFormatException ignore) { }// layer name is not a service id

                if(status == STATUS.LAYER_LOADED)
                    refreshMap();
            }
        }
        else if (source instanceof ArcServiceLayer) {
            ArcServiceLayer serviceLayer = (ArcServiceLayer) source;
            if (status == STATUS.INITIALIZED && arcMap != null) {
                orderArcMap();
            }
            else if (status == STATUS.LAYER_LOADED && arcMap != null) {
                // A layer that asked to be shown on ready becomes selected as it loads, even if it
                // was deselected earlier.
                serviceLayer.select(true);
                serviceLayer.updateVisiblity();
                refreshMap();
            }
        }
    }

    /**
     * Runs on MapView INITIALIZED. The layers are stacked before setExistingPoints, so subclass
     * graphics go into arcGisGraphicLayer once it is on the map. A failure to set the location
     * symbol is only logged, and setup continues.
     */
    protected void initArcMap() {
        if (arcMap == null) {
            arcMap = arcGISfragment.getMap();
        }
        initializeLayerLists();

        // The location symbol is built before setupArcGISMarkerSymbols runs, and the subclass hook
        // cannot change it.
        final Drawable currentLocationIcon = getResources().getDrawable(R.drawable.marker_arc);
        MarkerSymbol currentLocationSymbol = new PictureMarkerSymbol(
                currentLocationIcon);
        setupArcGISMarkerSymbols();
        LocationDisplayManager ls = arcMap.getLocationDisplayManager();
        ls.setAccuracyCircleOn(false);
        ls.setShowLocation(true);
        ls.setShowPings(false);
        try {
            ls.setDefaultSymbol(currentLocationSymbol);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        setExistingPoints();
        arcMap.setOnSingleTapListener(this);
        startTrackingArcGIS();
    }

    /**
     * Zoom the arc map to the default location.
     */
    protected void goToDefaultLocation() {
        // Does nothing until the map has loaded.
        if (arcMap != null && arcMap.isLoaded()) {
            Point pt = getDefaultLocation();
            arcMap.zoomToResolution(pt, arcMap.getMaxScale());
        }
    }

    /**
     * The coordinates are longitude and latitude in degrees, which the fragment converts to a map
     * point. Returns null when the fragment is gone.
     */
    protected Point getDefaultLocation() {
        final double defaultLongitude = -70.8135;
        final double defaultLatitude = 43.085;
        return arcGISfragment != null ? arcGISfragment.convertToMapPoint(defaultLongitude, defaultLatitude) : null;
    }

    /**
     * Zoom the arc map to a fixed debug location, used when logged in automatically.
     */
    protected void goToDebugLocation() {
        // Unlike getDefaultLocation, these values go straight into a Point without conversion, so
        // they are taken as coordinates of the map as they stand.
        if (arcMap != null && arcMap.isLoaded()) {
            final double defaultLongitude = -1.0873801332157105E7;
            final double defaultLatitude = 3022309.253163556;
            Point pt = new Point(defaultLongitude, defaultLatitude);
            arcMap.zoomTo(pt, 4800);
        }
    }

    /**
     * Called from setGoogleMap. markerIcon is the icon that zoomToLocation places at the current
     * location.
     */
    protected void setupGoogleMapMarkerSymbols() {
        emptyIcon = BitmapDescriptorFactory.fromResource(R.drawable.symbol_empty);
        markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker);
    }

    /**
     * Called from initArcMap after the layers are stacked and before the location display is set
     * up.
     */
    protected abstract void setupArcGISMarkerSymbols();

    /**
     * The returned layout must contain a LinearLayout fragment_container and a ViewGroup vg.
     */
    protected abstract int getContentResourceId();

    /**
     * Called from onCreate after the extras and title are handled, and before the map type is
     * chosen.
     */
    protected abstract void doPrivateCreation(Bundle savedInstanceState);

    protected abstract void setupTitle(String title);

    /**
     * Called from initArcMap after the graphics layer has been added to the map.
     */
    protected abstract void setExistingPoints();

    /**
     * Receives each ArcGIS single tap, passed through unchanged from onSingleTap.
     */
    protected abstract void handleSingleTap(float x, float y);

    /**
     * In Google mode the map moves only after a marker already exists, and only when the fix is
     * more than 10 metres from it. For example, 12 m re-zooms and 8 m is ignored. Otherwise, with
     * a loaded ArcGIS map, only the first fix is used because locationChanged latches.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            if (isGoogleMap && currentLocMarker != null) {
                LatLng oldLoc = currentLocMarker.getPosition();
                // A temporary Location that exists only so distanceTo can measure from the
                // marker's position.
                Location oldLocation = new Location("");
                oldLocation.setLatitude(oldLoc.latitude);
                oldLocation.setLongitude(oldLoc.longitude);
                float distanceMeters = location.distanceTo(oldLocation);
                if (distanceMeters > 10) {
                    zoomToLocation(location);
                }
            }
            else {
                if (arcMap != null && arcMap.isLoaded()) {
                    if (!locationChanged) {
                        locationChanged = true;
                        handleFirstLocationChange(location);
                    }
                }
            }
        }
    }

    @Override
    public void locationManagerDisconnected() {
        showNoGPSToast();
    }

    /**
     * For Google, the built-in my-location button comes back and this activity stops being the
     * location source. In every other case goToDefaultLocation runs, which does nothing unless an
     * ArcGIS map has loaded.
     */
    @Override
    public void locationManagerConnectionFailed() {
        showNoGPSToast();
        if (isGoogleMap && googleMap != null) {
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            googleMap.setLocationSource(null);
        }
        else {
            goToDefaultLocation();
        }
    }

    /**
     * Zooms once and then stops the superclass updates. From then on the ArcGIS
     * LocationDisplayManager started in startTrackingArcGIS shows and follows the position.
     */
    private void handleFirstLocationChange(Location loc) {
        Point pt = arcGISfragment.convertToMapPoint(loc);
        if (pt != null) {
            arcMap.zoomTo(pt, 4800);
        }
        stopUpdates();
    }

    /**
     * Acts only in ArcGIS mode, with a loaded map, when not already tracking. The flag is set
     * before starting, so a repeated call returns at once.
     */
    public void startTrackingArcGIS() {
        if(!trackingArcGIS.get() && !isGoogleMap && arcMap != null && arcMap.isLoaded()) {
            LocationDisplayManager ls = arcMap.getLocationDisplayManager();
            if(ls != null) {
                trackingArcGIS.set(true);
                ls.setAutoPanMode(LocationDisplayManager.AutoPanMode.LOCATION);
                if (!ls.isStarted()) {
                    ls.start();
                }
                if(arcGISfragment != null) {
                    // Sets this activity as the fragment's proxy listener; stopTrackingArcGIS sets
                    // it back to null.
                    arcGISfragment.setProxyListener(this);
                }
            }
        }
    }

    /**
     * Turns auto-pan off but does not stop the LocationDisplayManager, so the location symbol
     * stays visible.
     */
    public void stopTrackingArcGIS() {
        if(trackingArcGIS.get() && !isGoogleMap && arcMap != null && arcMap.isLoaded()) {
            LocationDisplayManager ls = arcMap.getLocationDisplayManager();
            if(ls != null) {
                ls.setAutoPanMode(LocationDisplayManager.AutoPanMode.OFF);
                trackingArcGIS.set(false);
                if(arcGISfragment != null) {
                    arcGISfragment.setProxyListener(null);
                }
            }
        }
    }

    /**
     * Replaces any previous marker rather than moving it. The anchor (0, 1) puts the icon's
     * bottom-left corner on the location. The camera animates to zoom 15 only while userTouch is
     * false.
     */
    protected void zoomToLocation(Location location) {
        if (location != null && googleMap != null) {
            LatLng newLoc = new LatLng(location.getLatitude(), location.getLongitude());
            if (currentLocMarker != null) {
                currentLocMarker.remove();
            }
            currentLocMarker = googleMap.addMarker(new MarkerOptions().position(newLoc).icon(markerIcon).anchor(0.0f, 1.0f));
            if (!userTouch) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(newLoc, 15));
            }
        }
    }

    protected void showNoGPSToast() {
        ToastMaster.showLongToast(this, getString(R.string.error_gps_not_enabled));
    }

    /**
     * Walks the view tree depth first, detaching each background drawable's callback and emptying
     * every ViewGroup. AdapterViews are not emptied because AdapterView does not support
     * removeAllViews.
     */
    public static void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            if (!(view instanceof AdapterView<?>)) {
                ((ViewGroup) view).removeAllViews();
            }
        }
    }

    /**
     * Order of teardown: unbind the view tree, empty and recycle the graphics layer, clear the
     * Google map and its listeners, release the ArcGIS fragment, then empty the parent view.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        View v = findViewById(android.R.id.content);
        unbindDrawables(v);

        if (arcGisGraphicLayer != null) {
            arcGisGraphicLayer.removeAll();
            arcGisGraphicLayer.recycle();
        }
        arcPointList.clear();
        if (googleMap != null) {
            googleMap.clear();
            googleMap.setOnMapClickListener(null);
            googleMap.setLocationSource(null);
            emptyIcon = null;
            markerIcon = null;
        }
        if (arcGISfragment != null) {
            cleanupMap();
        }
        if (parentView != null) {
            parentView.removeAllViews();
        }
    }

    /**
     * The fragment is removed only while the container still has children, but the field is nulled
     * either way, so a second call does nothing.
     */
    protected void cleanupMap() {
        if (arcGISfragment != null) {
            arcGISfragment.cleanup();
            if (fragmentContainer != null) {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                if (fragmentContainer.getChildCount() != 0) {
                    fragmentTransaction.remove(arcGISfragment);
                    fragmentTransaction.commit();
                }
            }
            arcGISfragment = null;
        }
    }

    /**
     * Called after overlay selections change; only the overlays have their visibility reapplied.
     */
    @Override
    public void layerSelectionChanged() {
        for (ArcServiceLayer serviceLayer : overLayLayers) {
            serviceLayer.updateVisiblity();
        }
        refreshMap();
    }

    /**
     * Single choice among base layers, matched by identity: only newSelection stays selected and
     * every other base layer is hidden.
     */
    @Override
    public void layerSelectionReplaced(ArcServiceLayer newSelection) {
        for (ArcServiceLayer serviceLayer : baseLayers) {
            if (serviceLayer == newSelection) {
                serviceLayer.select(true);
            }
            else {
                serviceLayer.select(false);
            }
            serviceLayer.updateVisiblity();
        }
        refreshMap();
    }

    /**
     * Returns false, so the map still receives the touch and can pan, but auto-pan stops.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        stopTrackingArcGIS();
        return false;
    }

    /**
     * Wraps one MapService as a map Layer and tracks whether it is PENDING, FAILED or READY. A
     * WeakReference holds the listener, so informListener does nothing once the listener is
     * collected or cleanup clears it.
     */
    public static final class ArcServiceLayer implements OnStatusChangedListener, MapHelper.OnMapDownloadCompleteListener {
        public static final int PENDING = 0;
        public static final int FAILED = 1;
        public static final int READY = 2;

        public final int serviceId;
        public final boolean dynamicOverlay;
        public final boolean baseLayer;
        public final boolean localLayer;
        public final boolean kmlLayer;
        // true implies that the listener is told when this layer has loaded
        private boolean showOnReady;
        private final GISItems.MapService mapService;
        private final WeakReference<OnStatusChangedListener> listenerRef;
        public transient Layer layer;
        private int layerStatus = PENDING;
        private boolean selected = false;
        /**
         * A value of -1 means the layer has not yet been added to a MapView.
         */
        private long layerId = -1;

        /**
         * Providers map as follows: BASE_LOCAL gives a local base layer, other BASE_ values give a
         * tiled base layer, OVERLAY_DYN gives a dynamic overlay, and OVERLAY_KML gives a KML
         * overlay. Any other provider, for example OVERLAY_X, still becomes a tiled layer but
         * counts as an overlay. A null provider throws NullPointerException on equals.
         */
        public ArcServiceLayer(GISItems.MapService svc, OnStatusChangedListener listener) {
            if (svc == null) {
                throw new RuntimeException(getClass().getSimpleName() + " cannot contain a null MapService");
            }
            this.mapService = svc;
            this.listenerRef = new WeakReference<>(listener);
            this.serviceId = mapService.getServiceId();
            String provider = svc.getProvider();
            this.dynamicOverlay = provider.equals("OVERLAY_DYN");
            this.baseLayer = provider.startsWith("BASE_");
            this.localLayer = provider.equals("BASE_LOCAL");
            this.kmlLayer = provider.equals("OVERLAY_KML");

            String url = svc.getUrl();
            if(localLayer){
                // A local layer may stay null while its file downloads, and then the naming block
                // below is skipped.
                this.loadLocalLayer(true);
            }
            else if (baseLayer) {
                this.layer = new ArcGISTiledMapServiceLayer(url);
            }
            else if (dynamicOverlay) {
                this.layer = new ArcGISDynamicMapServiceLayer(url);
            }
            else if (kmlLayer) {
                // spatial reference is hard-coded to 3857
                this.layer = new KMLLayer(url, SpatialReference.create(3857));
            }
            else {// treat as a tiled base layer
                layer = new ArcGISTiledMapServiceLayer(url);
            }
            // name the layer after its service id so status changes can be looked up
            if (layer != null) {
                // This overwrites the service name set by loadLocalLayer, so a local layer built
                // here is looked up by id like the others.
                int serviceId = svc.getServiceId();
                String serviceName = String.format("%d", serviceId);
                layer.setName(serviceName);
                layer.setOnStatusChangedListener(this);
            }
        }

        public void setShowOnReady(boolean show) {
            showOnReady = show;
        }

        public void setLayerId(long id) {
            layerId = id;
        }

        public long getLayerId() {
            return layerId;
        }

        /**
         * A null map file fails. An existing file becomes a local tiled layer named by service
         * name. A missing file with forceLoad starts a download on Wi-Fi, unless one is already
         * running, and fails without Wi-Fi. A missing file without forceLoad changes nothing, so
         * the status stays PENDING.
         */
        public void loadLocalLayer(boolean forceLoad) {
            File mapFile = MapHelper.getLocalMapFile(mapService.getUrl());
            if (mapFile == null) {
                layerStatus = FAILED;
            }
            else if (mapFile.exists()) {
                String localUrl = "file://" + mapFile.getAbsolutePath();
                layer = new ArcGISLocalTiledLayer(localUrl);
                layer.setName(mapService.getName());
                layer.setOnStatusChangedListener(this);
            }
            else if (forceLoad) {
                if (WebServiceHelper.isWifiAvailable()) {
                    MapHelper helper = MapHelper.getInstance();
                    if(!helper.isMapDownloading(mapService.getUrl())) {
                        helper.downloadMap(mapService.getUrl(), this);
                    }
                }
                else {
                    layerStatus = FAILED;
                }
            }
        }

        public boolean isSelected() {
            return selected;
        }

        public void select(boolean b) {
            selected = b;
        }

        /**
         * All three conditions are needed. For example, a selected layer that is still PENDING
         * stays hidden.
         */
        public boolean shouldShowLayer() {
            return layer != null && selected == true && layerStatus == READY;
        }

        public void updateVisiblity() {
            if (shouldShowLayer()) {
                this.setVisible(true);
            }
            else {
                this.setVisible(false);
            }
        }

        public void setVisible(boolean vis) {
            if (layer != null) {
                layer.setVisible(vis);
            }
        }

        /**
         * True only after LAYER_LOADED has arrived.
         */
        public boolean isEnabled() {
            return layerStatus == READY;
        }

        private void informListener(final STATUS status) {
            OnStatusChangedListener listener = listenerRef.get();
            if (listener != null) {
                listener.onStatusChanged(ArcServiceLayer.this, status);
            }
        }

        public int getLayerStatus(){
            return layerStatus;
        }

        @Override
        public void onStatusChanged(Object source, STATUS status) {
            // Failures mark the layer FAILED. LAYER_LOADED marks it READY and notifies only when
            // showOnReady is set. INITIALIZED always notifies but leaves the status alone. Other
            // statuses are ignored.
            switch (status) {
                case LAYER_LOADING_FAILED:
                case INITIALIZATION_FAILED:
                    layerStatus = FAILED;
                    break;
                case LAYER_LOADED:
                    layerStatus = READY;
                    if (showOnReady) {
                        informListener(status);
                    }
                    break;
                case INITIALIZED:
                    informListener(status);
                    break;
            }
        }

        /**
         * Stop listening for map events
         */
        public void cleanup() {
            if (layer != null) {
                layer.setOnStatusChangedListener(null);
            }
            // After this, informListener no longer reaches any listener.
            listenerRef.clear();
        }

        @Override
        public String toString() {
            String displayName = mapService.getDisplay();
            if (displayName == null) {
                // Falls back to Object.toString when the service has no display name.
                displayName = super.toString();
            }
            return displayName;
        }

        @Override
        public void mapDownloadComplete() {
            // Passes false, so a file that is still missing does not start another download.
            loadLocalLayer(false);
        }
    }
}

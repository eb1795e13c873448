package com.esri.android.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.symbol.FillSymbol;
import com.esri.core.symbol.MarkerSymbol;
import com.esri.core.symbol.PictureMarkerSymbol;

/**
 * LocationDisplayManager provides classes and settings to manage the symbols and
 * behaviors for displaying the device's location on a {@link MapView}.
 *  
 */
public class LocationDisplayManager {

	/**
	 * Controls the map panning mode when the location is updated on the LocationDisplayManager.
	 * 
	 */
	public enum AutoPanMode {
		/**
		 * Map panning is off. 
		 */
		OFF(0),
		/**
		 * Map pans to the location as it is updated. If the location is off the current extent, 
		 * the map pans to display the location. 
		 */
		LOCATION(1),
		/**
		 * Map pans to the location and rotates the map to reflect the user's 
		 * current direction as given by the location's course (direction of the motion).
		 */
		NAVIGATION(2),
		
		/**
		 * Map rotates to reflect the compass bearing of the device.
		 */
		COMPASS(3);
		
		/**
		 * This is the number sent to native code. getAutoPanMode2 maps it back by position in
		 * values(), so each value must equal its constant's ordinal.
		 */
		private final int value;
		
		private AutoPanMode(final int value) {
			this.value = value;
		}
		
		public int getValue() {
			return this.value;
		}
	}

	GpsTracker delegate;
	
	/**
	 * Returns a new LocationDisplayManager for the specified MapView
	 */
	LocationDisplayManager(MapView mapView) {
		this.delegate = new GpsTracker(mapView);
	}

	/**
	 * Starts the LocationDisplayManager to display the current location and respond to
	 * location updates. You must call start() before the graphics display on the 
	 * MapView and the LocationDisplayManager will respond to location updates.
	 */
	public void start() {
		this.delegate.start2();
	}

	/**
	 * Pauses the LocationDisplayManager. Stops the LocationDisplayManager and turns off 
	 * GPS updates. You can resume an instance of the LocationDisplayManager that 
	 * has been paused by calling resume().
	 */
	public void pause() {
		this.delegate.pause2();
	}

	/**
	 * Resumes the last instance of the LocationDisplayManager that has been paused by calling pause().
	 */
	public void resume() {
		this.delegate.resume2();
	}

	/**
	 * Stops the LocationDisplayManager. Turns off GPS, removes the LocationDisplayManager from the map,
	 * and removes the graphics indicating the current location.
	 */
	public void stop() {
		this.delegate.stop2();
	}

	/**
	 * Gets the device's current location as an Android Location object.
	 * 
	 * @return The current device location as an Android Location object.
	 */
	public Location getLocation() {
		return this.delegate.getLocation2();
	}
	
	/**
	 * Gets the device's current location as a Point geometry.
	 * 
	 * @return the current device location as a Point geometry.
	 */
	public Point getPoint() {
		return this.delegate.getPoint2();
	}
	
	/**
	 * Returns true if the LocationDisplayManager has been started and not stopped since.
	 * 
	 * @return true if the LocationDisplayManager is started, otherwise false.
	 */
	public boolean isStarted() {
		return this.delegate.isStarted2();
	}
	
	/**
	 * Returns the current AutoPanMode of the LocationDisplayManager.
	 * 	
	 * @return The current autoPanMode.
	 */
	public AutoPanMode getAutoPanMode(){
		return this.delegate.getAutoPanMode2();
	}

	/**
	 * Returns the current event handler used to respond to location updates.
	 * The event handler executes when location updates occur. This `LocationListener`
	 * event handler is separate from the one used internally by the
	 * LocationDisplayManager to respond to location updates.
	 * 
	 * @return The current LocationListener
	 */
	public LocationListener getLocationListener() {
		return this.delegate.getLocationListener2();
	}
	
	/**
	 * Assigns the event handler to use to respond to location updates. The
	 * event handler executes when location updates occur. This `LocationListener`
	 * event handler is separate from the one used internally by the
	 * LocationDisplayManager to respond to location updates.
	 * 
	 * @param locationListener 
	 * 		The LocationListener that handles location updates
	 */
	public void setLocationListener(LocationListener locationListener) {
		this.delegate.setLocationListener2(locationListener);
	}
	
	/**
	 * Sets the AutoPanMode so that the map pans to the current location as it updates
	 * 
	 * @param autoPanMode
	 * 		the AutoPanMode setting
	 */
	public void setAutoPanMode(AutoPanMode autoPanMode) {
		this.delegate.setAutoPanMode2(autoPanMode);
	}
	
	/**
	 * Returns a value indicating whether the given screen pixel coordinate
	 * is on the graphic for the GPS indicator.
	 *
	 * @param x
	 * 		The pixel distance along the horizontal axis from the origin.
	 * 			This is generally the x coordinate of a motion event.
	 * @param y
	 * 		The pixel distance along the vertical axis from the origin.
	 * 		This is generally the y coordinate of a motion event.
	 * @param tolerance
	 * 		The pixel value around the (x, y) screen coordinate to check
	 * 		to determine whether the location display symbol has been touched or clicked.
	 * 		
	 * @return
	 * 		true if the (x, y) screen coordinate is on the GPS indicator graphic within the given tolerance,
	 *  	false if it is not on the graphic.
	 */
	public boolean isSymbolFound(float x, float y, int tolerance) {
		return this.delegate.isSymbolFound2(x, y, tolerance);
	}

	/**
	 * Assigns the symbol to display in the GPS indicator graphic when the location is being acquired
	 * and the LocationDisplayManager is first started.
	 * 
	 * @param locationAcquiringSymbol
	 * 		The symbol to display.
	 */
	public void setLocationAcquiringSymbol(MarkerSymbol locationAcquiringSymbol) throws Exception {
		this.delegate.setLocationAcquiringSymbol2(locationAcquiringSymbol);
	}
	
	/**
	 * Returns the symbol to display in the GPS indicator graphic when the location is being acquired
	 * and the LocationDisplayManager is first started.
	 * 
	 * @return The symbol that is displayed.
	 */
	public MarkerSymbol getLocationAcquiringSymbol() throws Exception {
		return this.delegate.getLocationAcquiringSymbol2();
	}
	
	/**
	 * Assigns the symbol to display in the GPS indicator graphic when the LocationDisplayManager
	 * has been successfully obtained location updates. 
	 * 
	 * @param defaultSymbol
	 * 		The symbol to display.
	 */
	public void setDefaultSymbol(MarkerSymbol defaultSymbol) throws Exception {
		this.delegate.setDefaultSymbol2(defaultSymbol);
	}

	/**
	 * Returns the symbol displayed when the LocationDisplayManager
	 * is not drawing the direction of motion.
	 * 
	 * @return the symbol that is displayed.
	 */
	public MarkerSymbol getDefaultSymbol() throws Exception {
		return this.delegate.getDefaultSymbol2();
	}

	/**
	 * Assigns the symbol to display for the GPS indicator graphic when the autoPanMode is COMPASS 
	 * or NAVIGATION and location updates include course information. This symbol is the arrow indicating which
	 * direction the device is moving.
	 * 
	 * @param courseSymbol 
	 * 		The symbol to display for when the location updates.
	 */
	public void setCourseSymbol(MarkerSymbol courseSymbol) throws Exception {
		this.delegate.setCourseSymbol2(courseSymbol);
	}

	/**
	 * Returns the symbol displayed when the LocationDisplayManager
	 * is drawing the direction of motion.
	 * 
	 * @return the symbol that's displayed on the map.
	 */
	public MarkerSymbol getCourseSymbol() throws Exception {
		return this.delegate.getCourseSymbol2();
	}
	
	/**
	 * Assigns the symbol to indicate the most recent device heading. The symbol is displayed 
	 * over the graphic used to display the location on the map.
	 * 	
	 * @param headingSymbol the symbol to indicate device heading.
	 */
	public void setHeadingSymbol(MarkerSymbol headingSymbol) throws Exception {
		this.delegate.setHeadingSymbol2(headingSymbol);
	}
	
	/**
	 * Returns the symbol used to display the most recent heading. The symbol is displayed 
	 * over the graphic used to indicate the location on the map.
	 * 
	 * @return the symbol that is displayed on the map.
	 *  
	 */
	public MarkerSymbol getHeadingSymbol() throws Exception {
		return this.delegate.getHeadingSymbol2();
	}


	/**
	 * Assigns the symbol indicating the accuracy of the location fix.
	 * 
	 * @param accuracySymbol the FillSymbol to use for the accuracy graphic.
	 */
	public void setAccuracySymbol(FillSymbol accuracySymbol) throws Exception {
		this.delegate.setAccuracySymbol2(accuracySymbol);
	}

	/**
	 * Returns the symbol used to display the accuracy graphic.
	 * 
	 * @return the FillSymbol that is used for the accuracy graphic.
	 */
	public FillSymbol getAccuracySymbol() throws Exception {
		return this.delegate.getAccuracySymbol2();
	}

	/**
	 * Assigns the symbol to use for pings.
	 * 	
	 * @param pingSymbol the MarkerSymbol to use for pings.
	 */
	public void setPingSymbol(MarkerSymbol pingSymbol) throws Exception {
		this.delegate.setPingSymbol2(pingSymbol);
	}

	/**
	 * Returns the symbol used for pings.
	 * 
	 * @return the MarkerSymbol used for pings.
	 */
	public MarkerSymbol getPingSymbol() throws Exception {
		return this.delegate.getPingSymbol2();
	}
	
	/**
	 * Indicates whether the indicator should use network location to acquire location updates. 
	 * Allow network location by default.
	 * 
	 * @return true if the indicator can get location fixes from the network.
	 */
	public boolean isAllowNetworkLocation() {
		return this.delegate.isAllowNetworkLocation2();
	}

	/**
	 * Specifies whether to allow the indicator to use network location to acquire location updates.
	 * 
	 * @param allowNetworkLocation
	 * 		true if the indicator can get location fixes from the network.
	 */
	public void setAllowNetworkLocation(boolean allowNetworkLocation) {
		this.delegate.setAllowNetworkLocation2(allowNetworkLocation);
	}

	/**
	 * Indicates whether the accuracy circle is drawn. Default is true.
	 * 
	 * @return true if the accuracy circle is being drawn.
	 */
	public boolean isAccuracyCircleOn() {
		return this.delegate.isAccuracyCircleOn2();
	}
	
	/**
	 * Specifies whether to draw the accuracy circle.
	 * 
	 * @param accuracyCircleOn
	 * 		true if the accuracy circle is shown.
	 */
	public void setAccuracyCircleOn(boolean accuracyCircleOn) {
		this.delegate.setAccuracyCircleOn2(accuracyCircleOn);
	}
	
	/**
	 * Specifies whether to draw pings (location updates received from the GPS provider)
	 * on the map.
	 * 
	 * @param showPings
	 * 		true if pings are shown.
	 */
	public void setShowPings(boolean showPings) {
		this.delegate.setShowPings2(showPings);
	}

	/**
	 * Indicates whether pings (location updates received from the GPS provider)
	 * are shown on the map.
	 * 
	 * @return true if pings are shown.
	 */
	public boolean isShowPings() {
		return this.delegate.isShowPings2();
	}
	
	/**
	 * Specifies whether to draw the location of the current device on the map.
	 * 
	 * @param showLocation
	 * 		true if the indicator is shown on the map.
	 */
	public void setShowLocation(boolean showLocation) {
		this.delegate.setShowLocation2(showLocation);
	}
	
	/**
	 * Indicates whether the current location indicator is drawn on the map.
	 * 
	 * @return true if the current location is shown on the map.
	 */
	public boolean isShowLocation() {
		return this.delegate.isShowLocation2();
	}

	/**
	 * Returns the opacity that is applied to the GPS indicators. 
	 * Valid opacity values are between 0.0 and 1.0, inclusive.
	 * 
	 * @return The opacity used to draw the GPS graphics. 
	 * Default is 1.0.
	 */
	public float getOpacity() {
		return this.delegate.getOpacity2();
	}
	
	/**
	 * Sets the opacity that is applied to the GPS graphics. Valid opacity values are between 0.0 and 1.0,
	 * inclusive.
	 * 
	 * @param opacity the opacity used to draw the GPS graphics.
	 */
	public void setOpacity(float opacity) {
		this.delegate.setOpacity2(opacity);
	}

	public float getWanderExtentFactor() {
		return this.delegate.getWanderExtentFactor2();
	}
	
	public void setWanderExtentFactor(float wanderExtentFactor) {
		this.delegate.setWanderExtentFactor2(wanderExtentFactor);
	}

	/**
	 * Returns the factor that determines the height of the
	 * current location indicator above the ground. 
	 * Valid height factor values are between 0.0 and 1.0, inclusive.
	 * 
	 * @return float - The height of the current location graphic. 
	 * Default is 0.125.
	 */
	public float getNavigationPointHeightFactor() {
		return this.delegate.getNavigationPointHeightFactor2();
	}
	
	/**
	 * Sets the height of the location indicator above the ground.
	 * Valid height factor values are between 0.0 and 1.0, inclusive.
	 * 
	 * @param heightFactor the height of the indicator above the ground.
	 */
	public void setNavigationPointHeightFactor(float heightFactor) {
		this.delegate.setNavigationPointHeightFactor2(heightFactor);
	}
	
	/*
	 * Package private method to ensure that the GPS is turned off if it has been started.
	 */
	void shutdownGps() {
		// Never throws: exceptions are logged, and stopQuietly does nothing when not started.
		if (this.delegate != null) {
			try {
				this.delegate.stopQuietly();
			} catch (Exception e) {
				Log.e("ArcGIS","Can not shutdown GPS", e);
			}
		}
	}
	
	// native methods
	
	native void nativeLocationDisplayManagerInitialize(long nativeHandle, String defaultSymbol, String courseSymbol, String headingSymbol, int autoPanMode, float navigationPointHeightFactor, float wanderExtentFactor, int alpha, boolean showPings, boolean showAccuracy, boolean showLocation);
	
	native String nativeGetDefaultSymbol(long nativeHandle);

	native void nativeSetDefaultSymbol(long nativeHandle, String defaultSymbol);

	native String nativeGetCourseSymbol(long nativeHandle);

	native void nativeSetCourseSymbol(long nativeHandle, String courseSymbol);

	native String nativeGetHeadingSymbol(long nativeHandle);

	native void nativeSetHeadingSymbol(long nativeHandle, String headingSymbol);

	native String nativeGetPingSymbol(long nativeHandle);

	native void nativeSetPingSymbol(long nativeHandle, String pingSymbol);

	native String nativeGetAccuracySymbol(long nativeHandle);

	native void nativeSetAccuracySymbol(long nativeHandle, String accuracySymbol);

	native int nativeGetAutoPanMode(long nativeHandle);

	native void nativeSetAutoPanMode(long nativeHandle, int autoPanMode);
	
	native void nativeUpdateLocation(long nativeHandle, double longitude, double latitude, double fixAccuracy, double heading, double speed);

	native void nativeUpdateHeading(long nativeHandle, float heading);
	
	native boolean nativeIsSymbolFound(long nativeHandle, float x, float y, int tolerance);
	
	native void nativeStop(long nativeHandle);

	native float nativeGetNavigationPointHeightFactor(long nativeHandle);

	native void nativeSetNavigationPointHeightFactor(long nativeHandle, float navigationPointHeightFactor);
	
	native float nativeGetWanderExtentFactor(long nativeHandle);

	native void nativeSetWanderExtentFactor(long nativeHandle, float wanderExtentFactor);

	native int nativeGetAlpha(long nativeHandle);

	native void nativeSetAlpha(long nativeHandle, int alpha);

	native boolean nativeGetShowsPing(long nativeHandle);

	native void nativeSetShowsPing(long nativeHandle, boolean showsPings);

	native boolean nativeGetShowsLocation(long nativeHandle);

	native void nativeSetShowsLocation(long nativeHandle, boolean showsLocation);

	native boolean nativeGetShowsAccuracy(long nativeHandle);

	native void nativeSetShowsAccuracy(long nativeHandle, boolean showsAccuracy);
	
	// private classes
	
	/**
	 * Tracks location and compass updates and forwards them to the native display.
	 */
	private class GpsTracker implements SensorEventListener {
		private static final String LOCATION_ICON_FILE = "sdk_gps_location.png";

		private static final String LOCATION_GREY_ICON_FILE = "sdk_gps_locationgrey.png";

		private static final String NAVIGATION_ICON_FILE = "sdk_gps_navigation.png";

		private static final String COMPASS_ICON_FILE = "sdk_gps_compass.png";
		
		private static final String MDPI_DIR = "mdpi";

		private static final String HDPI_DIR = "hdpi";

		private static final String XHDPI_DIR = "xhdpi";

		private static final String XXHDPI_DIR = "xxhdpi";
		
		private static final String XXXHDPI_DIR = "xxxhdpi";
		
		private static final int XXHDPI_MAX_DPI = 480;

		private static final int GPS_PROVIDER_INDEX = 0;

		private static final int NETWORK_PROVIDER_INDEX = 1;

		/**
		 *  The minimum time interval between location updates, in milliseconds. Default is 100.
		 */
		private int minTime = 100;
		
		/**
		 * The minimum change in distance between location updates.
		 */
		private int minDistance = 0;
		
		private LocationManager locationManager = null;
		
		private SensorManager sensorManager = null;
		
		private Sensor accelerometer;
		
		private Sensor magnetometer;
		
		private boolean sensorsRegistered = false;
		
		private MapView mapView = null;	
		
		private boolean started = false;

		private boolean nativeInitialized = false;

		private MarkerSymbol locationAcquiringSymbol = null;

		private MarkerSymbol defaultSymbol = null;
		
		private MarkerSymbol courseSymbol = null;
		
		private MarkerSymbol headingSymbol = null;

		private MarkerSymbol pingSymbol = null;

		private FillSymbol accuracySymbol = null;
		
		private AutoPanMode autoPanMode = AutoPanMode.LOCATION;
				
		private boolean allowNetworkLocation = true;
		
		private boolean showPings = true;

		private boolean showAccuracy = true;

		private boolean showLocation = true;
		
		private float opacity = 1.0f;

		private float heading;
		
		
		/**
		 * Factor used to determine the distance from the center of the current location
		 * to the location extent indicators drawn in AutoPanMode.COMPASS and AutoPanMode.NAVIGATION
		 */
		private float wanderExtentFactor = 0.5f;
		
		/**
		 * Factor used to determine the height of the location indicators from the ground
		 */
		private float navigationPointHeightFactor = 0.125f;
		
		private Location lastKnownLocation;

		private Location lastFix;

		private float lastHeading;

		private LocationListener locationListener = null;
				
		private LocationUpdateListener updateListener = null;
		
		private float[] accelerometerValues = new float[3];
	    private float[] magnetometerValues = new float[3];
	    private float[] rotationMatrix = new float[9];
	    private float[] inclinationMatrix = new float[9];
	    private float[] orientationAngles = new float[3];

		/**
		 * About 57.2958 degrees per radian.
		 */
		final float radiansToDegrees = (float) (180 / Math.PI);

		public GpsTracker(MapView view) {
			this.mapView = view;
			
			if (this.locationManager == null) {
				this.locationManager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
			}
			
			// Sensors are looked up once. getDefaultSensor returns null on a device that lacks the
			// sensor.
			if (this.sensorManager == null) {
				this.sensorManager = (SensorManager) view.getContext().getSystemService(Context.SENSOR_SERVICE);
				this.accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				this.magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			}
			
			// set up and initialize default symbols for the indicator
			
			// determine screen density
			WindowManager wm = (WindowManager) this.mapView.getContext().getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics);
			// The leading slash makes getResourceAsStream resolve from the classpath root, not
			// relative to the class's package.
			StringBuilder density = new StringBuilder("/com/esri/android/map/res/");
			// The bucket is chosen by densityDpi: up to 160 is mdpi, 240 hdpi, 320 xhdpi and 480
			// xxhdpi, and anything higher is xxxhdpi. A 420 dpi screen uses xxhdpi.
			if (metrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
				density.append(MDPI_DIR);
			} else if (metrics.densityDpi <= DisplayMetrics.DENSITY_HIGH) {
				density.append(HDPI_DIR);
			} else if (metrics.densityDpi <= DisplayMetrics.DENSITY_XHIGH) {
				density.append(XHDPI_DIR);
			} else if (metrics.densityDpi <= XXHDPI_MAX_DPI) {
				density.append(XXHDPI_DIR);
			} else {
				density.append(XXXHDPI_DIR);
			}
			density.append("/");
			
			String iconPath = density.toString();
			
			// load the symbols from the folder matching the screen density
			Drawable locationGreyImage = Drawable.createFromStream(LocationDisplayManager.this.getClass().getResourceAsStream(iconPath + LOCATION_GREY_ICON_FILE), null);
			this.locationAcquiringSymbol = new PictureMarkerSymbol(locationGreyImage);

			Drawable locationImage = Drawable.createFromStream(LocationDisplayManager.this.getClass().getResourceAsStream(iconPath + LOCATION_ICON_FILE), null);
			this.defaultSymbol = new PictureMarkerSymbol(locationImage);

			Drawable navigationImage = Drawable.createFromStream(LocationDisplayManager.this.getClass().getResourceAsStream(iconPath + NAVIGATION_ICON_FILE), null);
			this.courseSymbol = new PictureMarkerSymbol(navigationImage);

			Drawable compassImage = Drawable.createFromStream(LocationDisplayManager.this.getClass().getResourceAsStream(iconPath + COMPASS_ICON_FILE), null);
			this.headingSymbol = new PictureMarkerSymbol(compassImage);
		}
		
		public void start2() {
			
			// A second call while started does nothing. A null or recycled map view also makes it
			// return without starting.
			if (this.mapView == null || this.mapView.isRecycled() || this.isStarted2()) {
				return;
			}
			
			// Check that the map's view is loaded; otherwise mark the start as pending
			if (!this.mapView.isLoaded()) {
				// The method returns with started still false, and nothing here registers for
				// location updates.
				this.mapView.startPending = true;
				return;
			}
			
			try {
				// Native setup runs once per instance and nativeInitialized is never reset. A
				// start after stop2 therefore reuses the native state and the symbols already
				// sent.
				if (!nativeInitialized) {
					// initialize native symbols
					
					try {
						// On failure both started and nativeInitialized stay false, so a later
						// start2 tries again.
						initializeNative();
					} catch (Exception _e) {
						Log.e("ArcGIS", "There was a problem initializing the GPS. One or more of the symbols could not be serialized to JSON");
						return;
					}
				}
				
				if (this.updateListener == null) {
					this.updateListener = new LocationUpdateListener();					
				}

				// started is set before the provider requests, so isStarted2 is already true while
				// cached fixes are pushed and passed to the listener.
				this.started = true;
				
				// The network provider is requested only when allowed, and GPS always. A change to
				// allowNetworkLocation takes effect on the next start2 or resume2.
				if (this.allowNetworkLocation) {
					requestProviderUpdates(NETWORK_PROVIDER_INDEX);
				}
				
				requestProviderUpdates(GPS_PROVIDER_INDEX);

				// Compass sensors are registered only in COMPASS mode; the other modes rely on
				// location fixes alone.
				if ((this.autoPanMode == AutoPanMode.COMPASS) 
						&& (!this.sensorsRegistered)) {
					this.registerSensors();
				}
				
			} catch (NullPointerException _e) {
				// The NullPointerException is rethrown only while the map view exists and is not
				// recycled. Once the view is null or recycled it is swallowed, and the start ends
				// silently.
				if (this.mapView != null 
						&& !this.mapView.isRecycled()) {
					throw _e;
				}
			}

		}
		
		private void initializeNative() throws Exception {
			// to start, only set the default GPS symbol
			String defaultGpsSymbolJson = this.locationAcquiringSymbol.toJson();

			// The acquiring symbol fills the default, course and heading slots alike, so only that
			// symbol shows until the first fix arrives. Opacity is sent as an alpha byte, for
			// example 1.0 becomes 255.
			nativeLocationDisplayManagerInitialize(this.mapView.nativeHolder.handle, defaultGpsSymbolJson, defaultGpsSymbolJson, defaultGpsSymbolJson, 
					autoPanMode.getValue(), navigationPointHeightFactor, wanderExtentFactor, this.toAlphaByte(opacity), this.showPings, this.showAccuracy, this.showLocation);
			
			if (this.accuracySymbol != null) {
				nativeSetAccuracySymbol(this.mapView.nativeHolder.handle, this.accuracySymbol.toJson());
			}
			
			if (this.pingSymbol != null) {
				nativeSetPingSymbol(this.mapView.nativeHolder.handle, this.pingSymbol.toJson());
			}
			 
			this.nativeInitialized = true;
		}

		/**
		 * This does nothing unless started. It requests providers in the same network-first order
		 * as start2, which pushes the cached fixes again.
		 */
		public void resume2() {
			if (this.isStarted2()) {
				if (this.allowNetworkLocation) {
					requestProviderUpdates(NETWORK_PROVIDER_INDEX);
				}
				requestProviderUpdates(GPS_PROVIDER_INDEX);

				if (this.sensorManager != null
						&& this.autoPanMode == AutoPanMode.COMPASS 
						&& !this.sensorsRegistered) {
					this.registerSensors();
				}
			}
		}
		
		/**
		 * started stays true here so that resume2 can request updates again. The native display is
		 * stopped as in stop2.
		 */
		public void pause2() {
			if (this.isStarted2()) {
				if (this.locationManager != null) {
					this.locationManager.removeUpdates(updateListener);
				}
				
				if (this.sensorManager != null && this.sensorsRegistered) {
					this.unregisterSensors();
				}
				
				nativeStop(this.mapView.nativeHolder.handle);

			}
		}

		public void stop2() {
			if (this.isStarted2()) {
				if (this.locationManager != null) {
					this.locationManager.removeUpdates(this.updateListener);
				}
				
				if (this.sensorManager != null 
						&& this.sensorsRegistered) {
					this.unregisterSensors();
				}
				
				nativeStop(this.mapView.nativeHolder.handle);

				// With started cleared, a later resume2 does nothing; only start2 can start again.
				this.started = false;
			}
		}

		
		/**
		 * 
		 * @param providerIndex
		 * 			either NETWORK_PROVIDER_INDEX or GPS_PROVIDER_INDEX
		 */
		void requestProviderUpdates(int providerIndex) {
			String provider = (providerIndex == NETWORK_PROVIDER_INDEX) ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;

			// Each call replaces lastKnownLocation with this provider's cached fix, which may be
			// null. start2 and resume2 call the network provider first and GPS second, so a cached
			// GPS fix, when one exists, is the last one pushed.
			this.lastKnownLocation = this.locationManager.getLastKnownLocation(provider);
			if (this.lastKnownLocation != null) {
				// Speed and bearing of the cached fix are set to zero before it is pushed, so a
				// stale location is not drawn as moving or with a course.
				this.lastKnownLocation.setSpeed(0.0f);
				this.lastKnownLocation.setBearing(0.0f);
				pushLocationToNative(this.lastKnownLocation);
				
				if (this.locationListener != null) {
					this.locationListener.onLocationChanged(this.lastKnownLocation);
				}
			}

			// Updates are requested only for a provider that the device lists.
			if (this.locationManager.getAllProviders().contains(provider)) {
				this.locationManager.requestLocationUpdates(provider,
						this.minTime, this.minDistance, this.updateListener);
			}
		}

		/**
		 * A received fix takes precedence over a cached one. Copies are returned, so callers
		 * cannot change the stored fixes. The result is null when neither exists.
		 */
		public Location getLocation2() {
			Location curfix = null;
			if (this.lastFix != null) {
				curfix = new Location(this.lastFix);
			} else if(this.lastKnownLocation != null) {
				curfix = new Location(this.lastKnownLocation);
			}

			return curfix;
		}

		public Point getPoint2() {
			Point curFix = null;
			Location location = getLocation2();

			if (location == null) {
				return null;
			} else {
				// x is longitude and y is latitude.
				curFix = new Point(location.getLongitude(), location.getLatitude());
				// project when the map is not in WGS 84 (wkid 4326)
				if (this.mapView.getSpatialReference() != null &&  
						4326 != this.mapView.getSpatialReference().getID()) {
					curFix = GeometryEngine.project(curFix.getX(),
							curFix.getY(), this.mapView.getSpatialReference());
				}
			}
			return curFix;
		}

		boolean isSymbolFound2(float x, float y, int tolerance) {
			// Before native initialization nothing is drawn, so no hit is reported.
			if (this.nativeInitialized) {
				return nativeIsSymbolFound(this.mapView.nativeHolder.handle, x, y, tolerance);
			} else {
				return false;
			}
		}
		
		
		/**
		 * Null is ignored. The field is read only by initializeNative, so a symbol set after the
		 * first successful start never appears.
		 */
		public void setLocationAcquiringSymbol2(MarkerSymbol locationAcquiringSymbol) {
			if (locationAcquiringSymbol != null) {
				this.locationAcquiringSymbol = locationAcquiringSymbol;	
			}
		}

		public MarkerSymbol getLocationAcquiringSymbol2() {
			return this.locationAcquiringSymbol;
		}

		
		/**
		 * Null is ignored. The symbol is kept in the field, which the first fix sends to native
		 * code; after native initialization it is also serialized to JSON and sent at once.
		 */
		public void setDefaultSymbol2(MarkerSymbol defaultSymbol) throws Exception {
			if (defaultSymbol != null) {
				this.defaultSymbol = defaultSymbol;
				if (this.nativeInitialized) {
					nativeSetDefaultSymbol(this.mapView.nativeHolder.handle, defaultSymbol.toJson());
				}
			}
		}

		/**
		 * After initialization the symbol is rebuilt from native JSON, so the caller gets a new
		 * object, not the one passed to the setter.
		 */
		public MarkerSymbol getDefaultSymbol2() throws Exception {
			MarkerSymbol symbol = null;
			if (this.nativeInitialized) {
				symbol = MarkerSymbol.fromJson(nativeGetDefaultSymbol(this.mapView.nativeHolder.handle));
			} else {
				symbol = this.defaultSymbol;	
			}
			
			return symbol;
		}
		
		public void setCourseSymbol2(MarkerSymbol courseSymbol) throws Exception {
			if (courseSymbol != null) {
				this.courseSymbol = courseSymbol;
				if (this.nativeInitialized) {
					nativeSetCourseSymbol(this.mapView.nativeHolder.handle, courseSymbol.toJson());
				}
			}
		}

		public MarkerSymbol getCourseSymbol2() throws Exception {
			MarkerSymbol symbol = null;
			if (this.nativeInitialized) {
				symbol = MarkerSymbol.fromJson(nativeGetCourseSymbol(this.mapView.nativeHolder.handle));
			} else {
				symbol = this.courseSymbol;
			}
			
			return symbol;
		}
		
		public void setHeadingSymbol2(MarkerSymbol headingSymbol) throws Exception {
			if (headingSymbol != null) {
				this.headingSymbol = headingSymbol;
				if (this.nativeInitialized) {
					nativeSetHeadingSymbol(this.mapView.nativeHolder.handle, headingSymbol.toJson());
				}
			}
		}

		public MarkerSymbol getHeadingSymbol2() throws Exception {
			MarkerSymbol symbol = null;
			if (this.nativeInitialized) {
				symbol = MarkerSymbol.fromJson(nativeGetHeadingSymbol(this.mapView.nativeHolder.handle));
			} else {
				symbol = this.headingSymbol;
			}
			
			return symbol;
		}
		
		/**
		 * Null is ignored. Before initialization the symbol is held until initializeNative sends
		 * it; after that it is sent directly.
		 */
		public void setAccuracySymbol2(FillSymbol accuracySymbol) throws Exception {
			if (accuracySymbol != null) {
				if (this.nativeInitialized) {
					nativeSetAccuracySymbol(this.mapView.nativeHolder.handle, accuracySymbol.toJson());
				} else {
					this.accuracySymbol = accuracySymbol;
				}
			}
		}

		public FillSymbol getAccuracySymbol2() throws Exception {
			FillSymbol symbol = null;
			if (this.nativeInitialized) {
				symbol = FillSymbol.fromJson(nativeGetAccuracySymbol(this.mapView.nativeHolder.handle));
			} else {
				symbol = this.accuracySymbol;
			}
			
			return symbol;
		}
		
		public void setPingSymbol2(MarkerSymbol pingSymbol) throws Exception {
			if (pingSymbol != null) {
				if (this.nativeInitialized) {
					nativeSetPingSymbol(this.mapView.nativeHolder.handle, pingSymbol.toJson());
				} else {
					this.pingSymbol = pingSymbol;
				}
			}
		}

		public MarkerSymbol getPingSymbol2() throws Exception {
			MarkerSymbol symbol = null;
			if (this.nativeInitialized) {
				symbol = MarkerSymbol.fromJson(nativeGetPingSymbol(this.mapView.nativeHolder.handle));
			} else {
				symbol = this.pingSymbol;
			}
			
			return symbol;
		}
		
		public boolean isStarted2() {
			return this.started;
		}

		public AutoPanMode getAutoPanMode2() {
			AutoPanMode autoPanMode = null;
			if (this.nativeInitialized) {
				int autoPanModeOrdinal = nativeGetAutoPanMode(this.mapView.nativeHolder.handle);
				// The native int is used as an index into values(), so the declaration order of
				// the constants must match their values (0 to 3). Reordering them would map native
				// modes to the wrong constant.
				autoPanMode = AutoPanMode.values()[autoPanModeOrdinal];
			} else {
				autoPanMode = this.autoPanMode;
			}
			
			return autoPanMode;
		}

		public LocationListener getLocationListener2() {
			return this.locationListener;
		}

		public void setLocationListener2(LocationListener locationListener) {
			this.locationListener = locationListener;
		}

		/**
		 * The field is always updated so the choice survives until initializeNative. Native code
		 * and sensors are touched only after initialization.
		 */
		public void setAutoPanMode2(AutoPanMode autoPanMode) {
			
			this.autoPanMode = autoPanMode;

			if (this.nativeInitialized) {
				nativeSetAutoPanMode(this.mapView.nativeHolder.handle, autoPanMode.getValue());
				
				if (autoPanMode == AutoPanMode.COMPASS && !sensorsRegistered) {
					registerSensors();
				}
			}
		}

		/**
		 * Both sensors report to this tracker at UI rate. sensorsRegistered lets callers avoid
		 * registering twice.
		 */
		private void registerSensors() {
			this.sensorManager.registerListener(this, 
					this.accelerometer, 
					SensorManager.SENSOR_DELAY_UI);
			this.sensorManager.registerListener(this, 
					this.magnetometer, 
					SensorManager.SENSOR_DELAY_UI);
			this.sensorsRegistered = true;
		}

		private void unregisterSensors() {
			// One call unregisters this listener from every sensor. Clearing the flag lets
			// registerSensors run again later.
			this.sensorManager.unregisterListener(this);
			this.sensorsRegistered = false;
		}

		public boolean isAllowNetworkLocation2() {
			return this.allowNetworkLocation;
		}

		public void setAllowNetworkLocation2(boolean allowNetworkLocation) {
			this.allowNetworkLocation = allowNetworkLocation;
		}

		/**
		 * The field is always updated so initializeNative picks it up. After initialization the
		 * getter reads the native value back.
		 */
		public void setShowPings2(boolean showPings) {
			this.showPings = showPings;
			
			if (this.nativeInitialized) {
				nativeSetShowsPing(this.mapView.nativeHolder.handle, this.showPings);
			}
		}
		
		public boolean isShowPings2() {
			// return true by default
			boolean showsPings = showPings;

			if (this.nativeInitialized) {
				showsPings = nativeGetShowsPing(this.mapView.nativeHolder.handle);
			}
			
			return showsPings;
		}
		
		public void setAccuracyCircleOn2(boolean showAccuracy) {
			this.showAccuracy = showAccuracy;
			
			if (this.nativeInitialized) {
				nativeSetShowsAccuracy(this.mapView.nativeHolder.handle, this.showAccuracy);
			}
		}

		
		public boolean isAccuracyCircleOn2() {
			// return true by default
			boolean showsAccuracy = this.showAccuracy;
			
			if (this.nativeInitialized) {
				showsAccuracy = nativeGetShowsAccuracy(this.mapView.nativeHolder.handle);
			}
			
			return showsAccuracy;
		}

		public void setShowLocation2(boolean showLocation) {
			this.showLocation = showLocation;
			
			if (this.nativeInitialized) {
				nativeSetShowsLocation(this.mapView.nativeHolder.handle, this.showLocation);
			}
		}
		
		public boolean isShowLocation2() {
			// return true by default
			boolean showsLocation = this.showLocation;
			
			if (this.nativeInitialized) {
				showsLocation = nativeGetShowsLocation(this.mapView.nativeHolder.handle);
			}
			
			return showsLocation;
		}
		
		public void setOpacity2(float opacity) {
			// Values outside the range are clamped, not rejected: 1.5 is stored as 1.0 and -0.2 as
			// 0.0.
			this.opacity = (float) clamp(opacity, 0.0f, 1.0f);
			
			if (this.nativeInitialized) {
				nativeSetAlpha(this.mapView.nativeHolder.handle, toAlphaByte(this.opacity));
			}
		}
		
		public float getOpacity2() {
			float finalOpacity = this.opacity;

			if (this.nativeInitialized) {
				int nativeAlpha = nativeGetAlpha(this.mapView.nativeHolder.handle);
				finalOpacity = toOpacityFloat(nativeAlpha);
			}
			
			return finalOpacity;
		}

		public void setWanderExtentFactor2(float wanderExtentFactor) {
			// Clamped to the 0 to 1 range; for example, 2 becomes 1.0.
			this.wanderExtentFactor = (float) clamp(wanderExtentFactor, 0.0f, 1.0f);
			
			if (nativeInitialized) {
				nativeSetWanderExtentFactor(this.mapView.nativeHolder.handle, this.wanderExtentFactor);
			}
		}
				
		public float getWanderExtentFactor2() {
			// return 0.5 by default
			float factor = this.wanderExtentFactor;
			
			if (this.nativeInitialized) {
				factor = nativeGetWanderExtentFactor(this.mapView.nativeHolder.handle);
			}
			
			return factor;
		}
		
		public void setNavigationPointHeightFactor2(float navigationPointHeightFactor) {
			this.navigationPointHeightFactor = (float) clamp(navigationPointHeightFactor, 0.0f, 1.0f);
			
			if (nativeInitialized) {
				nativeSetNavigationPointHeightFactor(this.mapView.nativeHolder.handle, this.navigationPointHeightFactor);
			}
		}
		
		public float getNavigationPointHeightFactor2() {
			// return 0.125 by default
			float factor = this.navigationPointHeightFactor;
			
			if (this.nativeInitialized) {
				factor = nativeGetNavigationPointHeightFactor(this.mapView.nativeHolder.handle);
			}
			
			return factor;
		}

		/**
		 * The bearing is sent as the heading, and the accuracy radius, in meters, as the fix
		 * accuracy.
		 */
		private void pushLocationToNative(Location location) {
			
			double longitude = location.getLongitude();
			double latitude = location.getLatitude();
			double accuracy = location.getAccuracy();
			double heading = location.getBearing();
			double speed = location.getSpeed();

			nativeUpdateLocation(this.mapView.nativeHolder.handle, longitude, latitude, accuracy, heading, speed);
		}

		/**
		 * Does nothing unless started. An exception from stop2 is logged, not propagated.
		 */
		public void stopQuietly() {
			if (isStarted2()) {
				try {
					stop2();
				} catch (Exception e) {
					Log.e("ArcGIS", "Can not shutdown GPS", e);
				}
			}
		}

	    
	    @Override
	    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	    
	    @Override
	    public void onSensorChanged(SensorEvent event) {
	    	
	    	// Both sets of readings are kept because getRotationMatrix needs the gravity and
	    	// magnetic vectors together. Other sensor types are ignored.
	    	int sensorType = event.sensor.getType();
	    	float[] data;
	    	
	    	// retrieve device's sensor data
	    	switch (sensorType) {
	    		case Sensor.TYPE_ACCELEROMETER:
	    			data = this.accelerometerValues;
	    			break;
	    		case Sensor.TYPE_MAGNETIC_FIELD:
	    			data = this.magnetometerValues;
	    			break;
	    		default:
	    			return;
	    	}
	    		
	    	// copy the sensor data
	    	for (int i=0; i < 3; i++){
	            data[i] = event.values[i];
	        }
	    	
	    	// compute the orientation matrix based on the sensor data
	    	if (SensorManager.getRotationMatrix(this.rotationMatrix, this.inclinationMatrix, this.accelerometerValues, this.magnetometerValues)) {
	    		
	    		// get the device's heading based on the sensor data
	    		SensorManager.getOrientation(this.rotationMatrix, this.orientationAngles);
		        // Azimuth arrives in radians within [-π, π]. For example, -π/2 becomes -90
		        // degrees, then 270 after the wrap below.
		        this.heading = orientationAngles[0] * radiansToDegrees;
		        
		        // make sure the heading stays between 0 and 360
		        if (this.heading < 0) {
		        	this.heading = this.heading + 360.0f;
		        }
		        
		        // check if we've changed the heading since the last update
		        float headingDelta = Math.abs(this.heading - this.lastHeading);
		        // Heading is pushed only after it moves more than 7.5 degrees either way, and the
		        // check allows for the wrap at 0/360. With a last value of 2 and a new value of
		        // 359, the delta is 357, above 352.5, so it counts as a 3 degree change and is
		        // skipped. lastHeading advances only when a heading is pushed, so slow drift
		        // builds up until it crosses the threshold.
		        if (headingDelta > 7.5 && headingDelta < 352.5) {
		        	this.lastHeading = this.heading;

		        	// alert the native library of the new heading value
		        	nativeUpdateHeading(mapView.nativeHolder.handle, heading);
		        }
	            
	    	}
	    }
	    
		private float clamp(float x, float min, float max) {
			if (x < min) {
				return min;
			}
			if (x > max) {
				return max;
			}
			return x;
		}
		
		/**
		 * The value is truncated, not rounded: 0.5 gives 127, which toOpacityFloat turns back into
		 * about 0.498. So getOpacity2 after native initialization can differ slightly from the
		 * value set.
		 */
		private int toAlphaByte(float alpha) {
			return (int) (255f * alpha);
		}

		private float toOpacityFloat(int alphaByte) {
			return (float) alphaByte / 255f; 
		}
		
		private class LocationUpdateListener implements LocationListener {
			/**
			 * A multiplier on the accuracy radius of the last accepted fix.
			 */
			private static final double ACCURACY_TOLERANCE_FACTOR = 2d;

			@Override
			public void onLocationChanged(Location location) {
				// Filter out location fixes whose accuracy value is greater
				//	than the tolerance factor times the accuracy of the
				//	last received fix; such fixes are not pushed to native.
				try {
					if (GpsTracker.this.lastFix != null) {
						double accuracyDelta = ACCURACY_TOLERANCE_FACTOR*GpsTracker.this.lastFix.getAccuracy();
						double currentAccuracy = (double) location.getAccuracy();
						
						// A fix is dropped when its accuracy radius exceeds twice that of the last
						// accepted fix. After a 10 m fix, a 25 m fix is ignored and a 20 m fix is
						// accepted. A dropped fix leaves lastFix unchanged and is not passed to
						// the caller's listener, so the threshold stays tied to the last accepted
						// fix.
						if (currentAccuracy > accuracyDelta) {
							return;
						}
						
		
					} else {
						// this is the first fix
						
						// set the other symbols
						try {
							// The first accepted fix is where the default, course and heading
							// symbols replace the acquiring symbol that initializeNative put in
							// all three slots. If serialization fails here, the failure is logged
							// and the fix is still pushed.
							nativeSetDefaultSymbol(mapView.nativeHolder.handle, GpsTracker.this.defaultSymbol.toJson());
							
							nativeSetCourseSymbol(mapView.nativeHolder.handle, GpsTracker.this.courseSymbol.toJson());

							nativeSetHeadingSymbol(mapView.nativeHolder.handle, GpsTracker.this.headingSymbol.toJson());
						} catch(Exception e) {
							Log.w("ArcGIS", "Could not update the GPS symbols after obtaining a location fix. There was a problem serializing the symbols to JSON");
						}
					}
		
					GpsTracker.this.lastFix = location;
					pushLocationToNative(location);
		
					if (GpsTracker.this.locationListener != null) {
						GpsTracker.this.locationListener.onLocationChanged(location);
					}
						
				} catch(NullPointerException _e) {
					// The same rule as in start2 applies: a NullPointerException is swallowed only
					// when the map view is null or recycled.
					if (GpsTracker.this.mapView != null
							&& !GpsTracker.this.mapView.isRecycled()) {
						throw _e;
					}
				}
			}

			@Override
			public void onProviderDisabled(String provider) {
				if (GpsTracker.this.locationListener != null) {
					GpsTracker.this.locationListener.onProviderDisabled(provider);
				}
			}

			@Override
			public void onProviderEnabled(String provider) {
				// "gps" is the GPS provider's name; any other name is handled as the network
				// provider. Requesting again also pushes that provider's cached fix.
				int providerIndex = "gps".equalsIgnoreCase(provider) ? GPS_PROVIDER_INDEX : NETWORK_PROVIDER_INDEX;
				requestProviderUpdates(providerIndex);

				if (GpsTracker.this.locationListener != null) {
					GpsTracker.this.locationListener.onProviderEnabled(provider);
				}
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
				// Only a change to AVAILABLE requests updates again; other statuses are only
				// forwarded.
				if (status == LocationProvider.AVAILABLE) {
					int providerIndex = "gps".equalsIgnoreCase(provider) ? GPS_PROVIDER_INDEX : NETWORK_PROVIDER_INDEX;
					requestProviderUpdates(providerIndex);
				}

				if (GpsTracker.this.locationListener != null) {
					GpsTracker.this.locationListener.onStatusChanged(provider, status, extras);
				}
			}
		}
	}
}

package com.vellevan.collectlibrary;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.esri.android.map.MapView;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.Symbol;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.vellevan.collectlibrary.controls.AmazingListView;
import com.vellevan.collectlibrary.helpers.AppHelper;
import com.vellevan.collectlibrary.helpers.LauncherIcon;
import com.vellevan.collectlibrary.helpers.ProgramHelper;
import com.vellevan.collectlibrary.helpers.ReportSummary;
import com.vellevan.collectlibrary.helpers.SendReportService;
import com.vellevan.collectlibrary.helpers.SingletonReportHelper;
import com.vellevan.collectlibrary.helpers.ToastMaster;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MapTab extends MapActivity implements
        GoogleMap.OnMarkerClickListener, SingletonReportHelper.ReportListListener
{
	private TextView loadingTextView;
	private IntentFilter filter;
	private MapReportReceiver receiver;
	private boolean isrecRegister;
	private PopupPanel panel;
	private PopupPanel panelArc;
	private LinearLayout infoLayout;
	private HashMap<Integer, ReportSummary> reportItemMap;
	private ProgressBar progressBar;
	private MyOverlays asmntOverlay;
	private ArrayList<Marker> mOverlayItems;
	private HashMap<Marker, Integer> markerMap;
	private SectionNavigationAdapter adapter;

	private ActionBarDrawerToggle mDrawerToggle;
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;

	@Override
	protected void setupTitle(String titleString)
	{
		// A null or empty title falls back to the map tab label.
		if ((titleString == null) || titleString.isEmpty())
			titleString = getString(R.string.label_tab_title_map);
		// Both titles are the same, so opening and closing the drawer leaves the action bar title
		// unchanged.
		mDrawerTitle = titleString;
		mTitle = titleString;

		ActionBar ab = getSupportActionBar();
		ab.setTitle(titleString);		
	}
	
	@Override
	protected void doPrivateCreation(Bundle savedInstanceState)
	{
		// Get the reference to the linearLayout in our custom map layout
		infoLayout        = (LinearLayout)findViewById(R.id.map_ll);
		
		// Initialize the hashmap of report items
		reportItemMap = new HashMap<Integer, ReportSummary>(10);
		markerMap = new HashMap<Marker, Integer>(10);

	    buildMenuDrawer();
		
		// Creates filter for broadcast messages
		filter = new IntentFilter(MapReportReceiver.ACTION);
		// An intent carrying CATEGORY_DEFAULT only matches a filter that lists that category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Instantiates receiver for monitoring broadcasted intents.
		receiver = new MapReportReceiver();
		registerReceiver(receiver, filter);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}


	// ===============================================================================================================
	//
	//   R e p o r t L i s t L i s t e n e r   I n t e r f a c e   M e t h o d s
	//
	// ===============================================================================================================

	public void reportListFetchFailed(String errorString)
	{
		Log.d("DIANE", "MapTab.reportListFetchFailed - could not fetch report list.");
		progressBar.setVisibility(View.GONE);
		isDataLoading = false;
	}

	public void reportListFilled()
	{
		// The report list is filled; updateAssessmentMarkers loops through it
		// and places its geolocation points on the map
		updateAssessmentMarkers();
	}

	@Override
	public void reportListChanged()
	{
		// Whenever the report list changes and its status is 3, update its points
		// both to Arc Gis and Google based.
		if (SingletonReportHelper.getInstance().getStatus() == 3)
			updateAssessmentMarkers();
	}
	
	@Override
	public void onProgressChanged(int progress, int total)
	{
		loadingTextView.setText("Loading " + progress + " of " + total + " assessments.");
	}
	
	
	// ===============================================================================================================
	//
	//   M a p   R e l a t e d
	//
	// ===============================================================================================================

	@Override
	protected void onPostResume()
	{
		// When the current program has changed, we need to recheck the map type.
		if (programId != ProgramHelper.getCurrentProgram())
		{
			// This is cleared before the super call when the program has changed, so the else
			// branch below re-selects the map type.
			isMapSet = false;
		}

		super.onPostResume();
		if (programId == ProgramHelper.getCurrentProgram())
		{
			if (isMapSet)
			{
				// onPause unregisters the receiver, so resuming must register it again before
				// reloading.
				if (!isrecRegister)
				{
					// Make sure the receiver is registered, otherwise the map never updates.
					registerReceiver(receiver, filter);
					isrecRegister = true;
				}
				loadAssessmentData(); // Requests the report list and updates assessment points
			}
		}
		else
		{
			programId = ProgramHelper.getCurrentProgram();
			selectMapType();
		}
	}

	@Override
	protected void setGoogleMap()
	{
		super.setGoogleMap();
		if (googleMap != null)
		{
			googleMap.setOnMarkerClickListener(this);
			googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener()
			{
				public void onCameraChange(CameraPosition arg0)
				{
					// userTouch is set only for camera moves that come from a touch, not for the
					// animation below.
					if (googleMapFragment.isUserTouch())
						userTouch = true;
				}
			});
			
			// Set a fixed starting location
		    LatLng coordinates = new LatLng(43.085, -70.8135);

		    // Add marker of the starting location
		    currentLocMarker = googleMap.addMarker(new MarkerOptions()
	    	.position(coordinates)
	    	.title(getString(R.string.label_map_point_grt_title))
	    	.snippet(getString(R.string.label_map_point_grt_desc))
	    	.icon(markerIcon)
	    	.anchor(0.0f, 1.0f)
	    	.position(coordinates));

		    // Zoom level 10 is used for the fixed starting point.
		    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(coordinates, 10.0f));
		    progressBar = (ProgressBar) findViewById(R.id.map_progress_bar);
		    progressBar.setVisibility(View.VISIBLE);
		    loadingTextView = (TextView) findViewById(R.id.map_text);

			// MyOverlays calls populate, which clears the whole map and reads currentLocMarker.
			// This must therefore run after the starting marker is added.
			asmntOverlay = new MyOverlays(googleMap);

		    // Register the broadcast receiver for download assessment thread
			registerReceiver(receiver, filter);
		    isrecRegister = true;
		    
		    googleMap.getUiSettings().setMyLocationButtonEnabled(false);
		    googleMap.setLocationSource(this);

		    loadAssessmentData();
			isMapSet = true;
		}
	}
	
    private void buildMenuDrawer()
   	{
       	// Set up menu drawer
       	DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // enable ActionBar app icon to behave as action to toggle nav drawer
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close)
        {
        	@Override
            public void onDrawerClosed(View view)
        	{
                getSupportActionBar().setTitle(mTitle);
            }
            @Override
            public void onDrawerOpened(View drawerView)
            {
                getSupportActionBar().setTitle(mDrawerTitle);
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

       	AmazingListView mDrawerList = (AmazingListView)findViewById(R.id.left_drawer);
        mDrawerList.setAdapter(adapter = new SectionNavigationAdapter(AppHelper.buildMenu(this)));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		mDrawerList.setPinnedHeaderView(LayoutInflater.from(this).inflate(R.layout.item_nav_header, mDrawerList, false));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

	/* Locations on Google Map */
	@Override
	protected void onPause()
	{
		super.onPause();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered. The flag keeps this to one call per registration.
		if (isrecRegister)
		{
			unregisterReceiver(receiver);
			isrecRegister = false;
		}
		if (isGoogleMap && (asmntOverlay != null))
			asmntOverlay.clearPanel();

	}

	@Override
	protected int getContentResourceId() {
		return R.layout.maptab;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onDestroy()
	{
		SingletonReportHelper.getInstance().unregisterListener(this);
		
		// Clear the context held by MapActivity's config through reflection
		try
	    {
	        // Any failure here, such as a missing field or denied access, is ignored so that
	        // super.onDestroy still runs.
	        Field mConfigField = com.google.android.maps.MapActivity.class.getDeclaredField("mConfig");
	        mConfigField.setAccessible(true);
	        Object mConfig = mConfigField.get(this);
	       
	        if (mConfig != null)
	        {
	            Field mConfigContextField = mConfig.getClass().getDeclaredField("context");
	            mConfigContextField.setAccessible(true);

	            mConfigContextField.set(mConfig, null);
	            mConfigField.set(this, null);
	        }
	    }
	    catch (Exception e) { }

	    super.onDestroy();
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item))
        	return true;
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	// These are the reverse animations of those used when navigating forward from the drawer.
    	overridePendingTransition(R.anim.left_slide_out, R.anim.right_slide_in);
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onMarkerClick(Marker marker)
	{
		// Returning false lets GoogleMap apply its default handling to the starting-location
		// marker.
		if (marker.equals(currentLocMarker))
			return false;
		return asmntOverlay.onMarkerClick(marker);
	}

    private void updateAssessmentMarkers()
    {
    	progressBar.setVisibility(View.GONE);
    	infoLayout.setVisibility(View.GONE);
		isDataLoading = false;
		int noGPSCoordsCount = 0;

	    // Every marker is removed from the map before markerMap is cleared. Otherwise the old
	    // markers would stay drawn with no report behind them.
	    Iterator<Map.Entry<Marker, Integer>> it = markerMap.entrySet().iterator();
	    while (it.hasNext()) {
	        Map.Entry<Marker, Integer> pairs = it.next();
	        Marker m = pairs.getKey();
	        m.remove();
	    }
	    markerMap.clear();
		arcPointList.clear();
		if (isGoogleMap && (asmntOverlay != null))
			asmntOverlay.clear();

		SingletonReportHelper reportHelper = SingletonReportHelper.getInstance();
		int numAssessments = reportHelper.getReportCount();

		// With no reports, the info layout is left visible to show the empty message.
		if (numAssessments == 0)
		{
	    	infoLayout.setVisibility(View.VISIBLE);
			loadingTextView.setText(getResources().getString(R.string.label_asmnt_none));
		}
		else
		{
			int mapIndex = 0;
			for (int i = 0; i < numAssessments; ++i) {
				ReportSummary reportItem = reportHelper.getReport(i);
				// A null report is skipped without consuming an index or counting as missing GPS.
				if (reportItem == null)
					continue;
			
				// Verify that it has a valid location
				Location loc = reportItem.location;
				// Scaling to micro-degrees and casting to int saturates only for values at or
				// below -2147.483648 degrees, which become Integer.MIN_VALUE. Real coordinates
				// such as -70.8135 give -70813500 and pass the check.
				int lat = (int) (loc.getLatitude() * 1.0e6);
				int lon = (int) (loc.getLongitude() * 1.0e6);
				if ((lat == Integer.MIN_VALUE) || (lon == Integer.MIN_VALUE)) {
					noGPSCoordsCount++;
					continue; // If it has no coordinates do not increment the index
				}

				// Add the report to our map of report items
				reportItemMap.put(mapIndex++, reportItem);
				LatLng coordinates = new LatLng(loc.getLatitude(), loc.getLongitude());
				if (!isGoogleMap)
				{
					Point arcPoint = arcGISfragment.convertToArcPoint(loc);
					arcPointList.add(arcPoint);
				}
				else if (asmntOverlay != null) {
					asmntOverlay.addOverlay(new MarkerOptions()
					 		.position(coordinates)
					  		.icon(emptyIcon)
					  		.anchor(0.0f, 1.0f)
					  		.position(coordinates),
					  		mapIndex);
				}
			}

			// The toast reports how many reports were skipped for lacking coordinates.
			if (noGPSCoordsCount != 0) {
				ToastMaster.showLongToast(this, getResources().getString(R.string.progress_assessment_nogps, Integer.valueOf(noGPSCoordsCount)));
			} else {
				infoLayout.setVisibility(View.GONE);
			}
		}

		// Place location points for arc gis
		if (!isGoogleMap)
			placePointsForArcGIS();
    }

    /**
     * Check if service tracking is running.
     */
    private boolean isReportServiceRunning()
    {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE places no practical limit on the number of services listed.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (SendReportService.class.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

	/* Requests the report list; the markers are updated once it is filled */
	public void loadAssessmentData()
	{
		// If we are in the middle of sending off a report, do not load
		// the assessment data.
		if (isReportServiceRunning())
			return;

		// progressBar is only assigned in setGoogleMap or initArcMap. A broadcast received before
		// either of them runs is ignored here.
		if ((infoLayout == null) || (progressBar == null))
			return;

		infoLayout.setVisibility(View.VISIBLE);
    	progressBar.setVisibility(View.VISIBLE);
		// Clearing here keeps the Arc graphic indexes in step with the report keys, which also
		// restart at 0 on each pass.
		arcPointList.clear();
		isDataLoading = true;
		// isDataLoading stays true unless requestReportList reports a status other than 2.
		runOnUiThread(new Runnable() {
		    public void run() {
				SingletonReportHelper reportHelper = SingletonReportHelper.getInstance();
				// Status 2 means the list is still loading
				isDataLoading = (reportHelper.requestReportList(MapTab.this) == 2);
		   } });

	}

	// Display location point for all assessments in Arc view
    private void placePointsForArcGIS()
    {
    	arcGisGraphicLayer.removeAll();
		Drawable markerIcon = getResources().getDrawable(R.drawable.symbol_empty_arc);
		Symbol assignmentSymbol = new PictureMarkerSymbol(markerIcon);

		int index = 0;
		for (Point arcPoint : arcPointList) 
		{
			Point point = arcGISfragment.arcPointToMapPoint(arcPoint);

			// put id inside graphic
			HashMap<String, Object> attrMap = new HashMap<String, Object>(3);
			// index counts arcPointList entries from 0. That list gains one point per report
			// stored in reportItemMap, in the same order, so the index matches that map's key.
			attrMap.put("index", index);
			attrMap.put("lat", arcPoint.getY());
			attrMap.put("lon", arcPoint.getX());
	        arcGisGraphicLayer.addGraphic(new Graphic(point, assignmentSymbol, attrMap));
			index++;
		}
		refreshMap();
    } 

	@Override
	protected void handleSingleTap(float x, float y)
	{
		// Graphics within a 25 pixel tolerance of the tap are returned. Only the first one is
		// shown.
		int[] graphicIDs = arcGisGraphicLayer.getGraphicIDs(x, y, 25);
        if (graphicIDs != null && graphicIDs.length > 0)
        {
           Graphic gr = arcGisGraphicLayer.getGraphic(graphicIDs[0]);
           // The value was stored as an autoboxed int, so it is read back as an Integer.
           int index = (Integer) gr.getAttributes().get("index");
           Double lat = (Double) gr.getAttributes().get("lat");
           Double lon = (Double) gr.getAttributes().get("lon");

			ReportSummary rpt = reportItemMap.get(index);
			
			// Every lookup stops silently on a missing report or view, and the panel is then not
			// shown.
			if (rpt == null)
				return;

			View view = panelArc.getView();
			if (view == null)
				return;
			TextView tvDate = (TextView)view.findViewById(R.id.dateAssessed);
			if (tvDate == null)
				return;

			tvDate.setText(rpt.dateCreated);
			TextView tvSector = (TextView)view.findViewById(R.id.sector);
			if (tvSector == null)
				return;

			tvSector.setText(rpt.sectorName);
			TextView tvAsmnt = (TextView)view.findViewById(R.id.assessment);
			if (tvAsmnt == null)
				return;

			tvAsmnt.setText(rpt.assessmentName);
			TextView tvOparea = (TextView)view.findViewById(R.id.oparea);
			if (tvOparea == null)
				return;

			tvOparea.setText(rpt.opArea);
			TextView tvSubject = (TextView)view.findViewById(R.id.subject);
			if (tvSubject == null)
				return;

			tvSubject.setText(rpt.subject);
			TextView tvLat = (TextView)view.findViewById(R.id.latlon);
			if (tvLat == null)
				return;

			StringBuilder sb = new StringBuilder();
			// split takes a regular expression, so the dot must be escaped to match a literal
			// period.
			String[] gpsX = Double.toString(lat).split("\\.");
			String beforeDecX = gpsX[0];
			String afterDecX = gpsX[1];

			// At most seven digits are kept after the decimal point. For example, 43.08512345 is
			// shown as 43.0851234, and shorter fractions are left as they are.
			if (afterDecX.length() > 6)
				afterDecX = afterDecX.substring(0, 7);
							
			String[] gpsY = Double.toString(lon).split("\\.");
			String beforeDecY = gpsY[0];
			String afterDecY = gpsY[1];

			if (afterDecY.length() > 6)
				afterDecY = afterDecY.substring(0, 7);

			sb.append(beforeDecX + "." + afterDecX);
			sb.append(", ");
			sb.append(beforeDecY + "." + afterDecY);
			tvLat.setText(sb.toString());

			TextView tvMGRS = (TextView)view.findViewById(R.id.mgrs);
			if (tvMGRS == null)
				return;

			tvMGRS.setText(rpt.mgrs);
						
			panelArc.show();
        }
	}

	@Override
	protected void setupArcGISMarkerSymbols() {}

	@Override
	protected void setExistingPoints() {}

	@Override
	protected void initArcMap()
	{
		// The Arc panel exists before super.initArcMap runs, so taps handled during setup can
		// reach it.
		panelArc = new PopupPanel(R.layout.popup, parentView);
		super.initArcMap();
		registerReceiver(receiver, filter);
		isrecRegister = true;
		progressBar = (ProgressBar) findViewById(R.id.map_progress_bar);
		progressBar.setVisibility(View.VISIBLE);
		loadingTextView = (TextView) findViewById(R.id.map_text);
		loadAssessmentData();
		isMapSet = true;
	}

	/**
	 *
	 * This class will be used for both marker and overlay
	 * currently no popup panel gets displayed for marker.
	 *
	 */
	private class MyOverlays {
	    public MyOverlays(GoogleMap mMapView) {

			// The panel is attached to parentView when shown, because the ViewGroup constructor
			// sets isFragmentMap.
			panel = new PopupPanel(R.layout.popup, parentView);

			// First overlay
			mOverlayItems = new ArrayList<Marker>();
	        populate();
	    }

	    public void addOverlay(MarkerOptions overlayOptions, Integer index) {
	    	Marker marker = googleMap.addMarker(overlayOptions);
	        mOverlayItems.add(marker);
	        // index arrives one higher than the reportItemMap key, because of the post-increment
	        // in updateAssessmentMarkers. The minus one restores the key.
	        markerMap.put(marker, index - 1);
	    }

	    public void clear() {
	    	// Only the list is emptied here. Markers are removed from the map by
	    	// updateAssessmentMarkers.
	    	mOverlayItems.clear();
	    }

	    public void clearPanel() {
	    	if (panel != null)
	    		panel.hide();
	    }

	    private void populate() {
	    	googleMap.clear();
			// The old marker's position is read before it is replaced. The new marker has only an
			// icon and anchor, with no title or snippet.
			Marker tempMarker = currentLocMarker;
            currentLocMarker.remove();
            currentLocMarker = googleMap.addMarker(new MarkerOptions().position(new LatLng(tempMarker.getPosition().latitude, tempMarker.getPosition().longitude)).icon(markerIcon).anchor(0.0f, 1.0f));
	    }

	    public boolean onMarkerClick(final Marker m) {
			try {
				// While a load is in progress, or when there are no markers, the click is consumed
				// without a panel. The refresh toast appears only when old markers are still
				// showing.
				if (isDataLoading || (mOverlayItems.size() == 0)) {
					if (mOverlayItems.size() > 0) {
			    		Resources res = CollectApp.getCollectResources();
						ToastMaster.showLongToast(MapTab.this, res.getString(R.string.progress_assessment_list_refresh));
					}
					return true;
				}

	    		// Click the marker to display panel info.
				int index = markerMap.get(m);
				LatLng geo = m.getPosition();
				ReportSummary rpt = reportItemMap.get(index);
				View view = panel.getView();

				TextView tvDate = (TextView)view.findViewById(R.id.dateAssessed);
				tvDate.setText(rpt.dateCreated);
				TextView tvSector = (TextView)view.findViewById(R.id.sector);
				tvSector.setText(rpt.sectorName);
				TextView tvAsmnt = (TextView)view.findViewById(R.id.assessment);
				tvAsmnt.setText(rpt.assessmentName);
				TextView tvOparea = (TextView)view.findViewById(R.id.oparea);
				tvOparea.setText(rpt.opArea);
				TextView tvSubject = (TextView)view.findViewById(R.id.subject);
				tvSubject.setText(rpt.subject);
				TextView tvLat = (TextView)view.findViewById(R.id.latlon);
				tvLat.setText(String.valueOf(geo.latitude) + ", " + String.valueOf(geo.longitude));
				TextView tvMGRS = (TextView)view.findViewById(R.id.mgrs);
				tvMGRS.setText(rpt.mgrs);

				panel.show();

			} catch (Exception e) {
				e.printStackTrace();
			}
	        // Returning true stops GoogleMap's default behaviour of moving the camera and opening
	        // an info window.
	        return true;
	    }
	}

	class IdentifyPanel {
		View popup;  // The view we are managing
		boolean isVisible = false;  // Is the popup visible now?
		
		// Set popup view from a layout resource. The resource will be inflated, 
		// adding all top-level views to the popup.
		IdentifyPanel(int layout, ViewGroup parentview) {
			LayoutInflater inf =  getLayoutInflater();
			popup = inf.inflate(layout, parentview, false);
			
			// Close popup if it gets touched anywhere
			popup.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					hide();
				}});			
		}
		
		
		/**
         * Set popup view from a layout resource. The resource will be inflated, adding all top-level
         * views to the popup.
         *
         * @param layout Resource id of a layout to inflate.
         * @param mapview map view whose parent hosts the popup
         */
		IdentifyPanel(int layout, MapView mapview) {
	        ViewGroup parent = (ViewGroup) mapview.getParent();
			
			LayoutInflater inf =  getLayoutInflater();
			popup = inf.inflate(layout, parent, false);
			
			// Close popup if it gets touched anywhere
			popup.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					hide();
				}});			
		}

		IdentifyPanel(int layout, com.google.android.maps.MapView mapview) {
	        ViewGroup parent = (ViewGroup) mapview.getParent();
			LayoutInflater inf =  getLayoutInflater();
			popup = inf.inflate(layout, parent, false);
			
			// Close popup if it gets touched anywhere
			popup.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					hide();
				}});			
		}
		
		// Get popup view
		View getView() {
			return popup;
		}
		
		// Show the popup at bottom of parent view
		void show() {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams
            (
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
            );
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.setMargins(0, 0, 0, 0);
			// addView throws if the popup already has a parent, so any current panel is detached
			// first.
			hide();  // first close any other info windows
			
			parentView.addView(popup, lp);
			isVisible = true;
		}
		
		// Hide the popup
		void hide() {
			if (isVisible) {
				isVisible = false;
				ViewParent parent = popup.getParent();
				ViewGroup vg = (ViewGroup) parent;
				if (vg != null) {
					vg.removeView(popup);
				}
			}
		}
	}

	class PopupPanel {
		View popup;  // The view we are managing
		boolean isVisible = false;  // Is the popup visible now?
		boolean isFragmentMap = false;
		
		// Set popup view from a layout resource. The resource will be inflated, 
		// adding all top-level views to the popup.
		PopupPanel(int layout, ViewGroup parentview) {
	        isFragmentMap = true;
	        		
			LayoutInflater inf =  getLayoutInflater();
			popup = inf.inflate(layout, parentview, false);
			
			// Close popup if it gets touched anywhere
			popup.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					hide();
				}});			
		}
		
		
		/**
         * Set popup view from a layout resource. The resource will be inflated, adding all top-level
         * views to the popup.
         *
         * @param layout Resource id of a layout to inflate.
         * @param mapview map view whose parent hosts the popup
         */
		PopupPanel(int layout, MapView mapview) {
	        ViewGroup parent = (ViewGroup) mapview.getParent();
			
			LayoutInflater inf =  getLayoutInflater();
			popup = inf.inflate(layout, parent, false);
			
			// Close popup if it gets touched anywhere
			popup.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					hide();
				}});			
		}

		PopupPanel(int layout, com.google.android.maps.MapView mapview) {
	        ViewGroup parent = (ViewGroup) mapview.getParent();
			LayoutInflater inf =  getLayoutInflater();
			popup = inf.inflate(layout, parent, false);
			
			// Close popup if it gets touched anywhere
			popup.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					hide();
				}});			
		}
		
		// Get popup view
		View getView() {
			return popup;
		}
		
		// Show the popup at bottom of parent view
		void show() {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams
            (
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
            );
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.setMargins(0, 0, 0, 0);
			// addView throws if the popup already has a parent, so any current panel is detached
			// first.
			hide();  // first close any other info windows
			
			// Only the ViewGroup constructor sets isFragmentMap, so popups built from a MapView
			// are never attached here.
			if (isFragmentMap)
				parentView.addView(popup, lp);

			isVisible = true;
		}
		
		// Hide the popup
		void hide() {
			if (isVisible) {
				isVisible = false;
				ViewParent parent = popup.getParent();
				ViewGroup vg = (ViewGroup) parent;
				vg.removeView(popup);
			}
		}
	}

    public class MapReportReceiver extends BroadcastReceiver {
        public static final String ACTION = "com..vellevan.rdmscollect.intent.action.MAP_RECEIVER";

        @Override
        public void onReceive(Context context, Intent intent)
        {
            loadAssessmentData();
        }
    }
    
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
        	LauncherIcon li = adapter.getItem(position);
       		
    		// An item without an intent just closes this screen.
    		if (li.intent == null)
    		{
    			finish();
    			overridePendingTransition(R.anim.left_slide_out, R.anim.right_slide_in);
    	    }
  
    		else if (li.intent.hasExtra("request_code")) // kick off a call to activity to get the result
    		{
    			// Items whose intent carries a request_code extra start for a result with request
    			// code 1, and this activity stays open.
    			startActivityForResult(li.intent, 1);
    			overridePendingTransition(R.anim.right_slide_out, R.anim.left_slide_in);
    		}
    		else
    		{
    			// This screen is finished before the target starts, so it is replaced rather than
    			// stacked.
    			finish();
    			startActivity(li.intent);
    			overridePendingTransition(R.anim.right_slide_out, R.anim.left_slide_in);
    		}
    	}
    }
}

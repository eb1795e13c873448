package com.vellevan.collectlibrary;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.ArrayList;

/**
 * A class to allow a user to draw a polygon (or a line or point)
 * to represent a survey location on the screen.
 *
 * Request codes: 1 = polygon, 4 = line, 2 and 3 = a single point.
 */

public class PolygonActivity extends MapActivity
{
	/**
	 * Undo is left untouched for request codes 2 and 3, so it keeps whatever state
	 * setExistingPoints gave it.
	 */
	private Button buttonUndo;
	Button buttonClear;
	private Button buttonDone;
	
	private BitmapDescriptor sSymbol, eSymbol, multSymbol;
	private PictureMarkerSymbol symbol_multiply, letter_e_symbol, letter_s_symbol;
	
	private ArrayList<LatLng> pointList;

	private String pointString;
	
	private int targetRow;
	
	public static final String INTENT_EXTRA_POINTS = "points";
	public static final String INTENT_EXTRA_DATA = "data";
	public static final String INTENT_EXTRA_DATA_GPS_QUESTION = "data_gps_question";

	public static final String TARGET_ROW = "target_row";
	
	@Override
	protected void setupGoogleMapMarkerSymbols()
	{
		super.setupGoogleMapMarkerSymbols();
		
		// setup the marker symbols for the points
		sSymbol = BitmapDescriptorFactory.fromResource(R.drawable.letter_s);
		eSymbol = BitmapDescriptorFactory.fromResource(R.drawable.letter_e);
		multSymbol = BitmapDescriptorFactory.fromResource(R.drawable.symbol_multiply);
	}
	
	public void setPolygon(String pointString)
	{
		if (isGoogleMap)
		{
			setPoints(pointString);
		}
		else
		{
			setArcPoints(pointString);
		}
		
		updateButtons();
	}

	
	/**
	 * Done needs at least 3 points for a polygon (code 1) and 2 for a line (code 4); any other
	 * code enables Done once one point exists.
	 */
	public void updateButtons()
	{
		int psize;
		
		if (isGoogleMap)
		{
			psize = pointList.size();
		}
		else
		{
			psize = arcPointList.size();
		}
		
		if (psize==0)
		{
			buttonUndo.setEnabled(false);
			buttonClear.setEnabled(false);
			buttonDone.setEnabled(false);	
		}
		else if (reqCode == 1)
        {
        	if (psize > 2)
        	{
        		buttonUndo.setEnabled(true);
        		buttonClear.setEnabled(true);
        		buttonDone.setEnabled(true);    				
        	}
        	else
        	{
        		buttonUndo.setEnabled(true);
        		buttonClear.setEnabled(true);
        		buttonDone.setEnabled(false);    				    				
        	}
        }
		else if (reqCode == 4)
        {
        	if (psize > 1)
        	{
        		buttonUndo.setEnabled(true);
        		buttonClear.setEnabled(true);
        		buttonDone.setEnabled(true);    				
        	}
        	else
        	{
        		buttonUndo.setEnabled(true);
        		buttonClear.setEnabled(true);
        		buttonDone.setEnabled(false);    				    				
        	}

        }
		else
		{
   			buttonClear.setEnabled(true);
    		buttonDone.setEnabled(true); 		
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
	    super.onConfigurationChanged(newConfig);
	}
		
	/**
	 * Do the creation of things specific to the derived class.
	 * 
	 * @param savedInstanceState - the Bundle from onCreate
	 */
	protected void doPrivateCreation(Bundle savedInstanceState)
	{
		// Shared by all Google map drawing; the ArcGIS path keeps its points in arcPointList
		// instead.
		pointList = new ArrayList<LatLng>(10);
	    	    
	    buttonUndo = (Button)findViewById(R.id.undoButton);
	    buttonClear = (Button)findViewById(R.id.clearButton);
	    buttonDone = (Button)findViewById(R.id.doneButton);
	    
	    // scale the dialog to the screen size
	    ViewGroup.LayoutParams params = getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.FILL_PARENT;
        getWindow().setAttributes((WindowManager.LayoutParams) params);
        
        if (savedInstanceState != null)
        {
            // A saved point string takes priority over the Intent extras in setExistingPoints.
            pointString = savedInstanceState.getString(PolygonActivity.INTENT_EXTRA_POINTS);
            
        }
	}

	/**
	 * Setup the title for the Activity, falling back to the app name
	 * when no title is given.
	 * 
	 * @param title - the Activity title
	 */
	@Override
	protected void setupTitle(String title)
	{
		String titleString = title;
		
        if (titleString == null || titleString.isEmpty())
        {
        	titleString = getString(R.string.label_appname);
        }

        ActionBar ab = getSupportActionBar();
        ab.setTitle(titleString); // To make sure its set

        // The title bar 'Home' button should always be disabled, it does not make sense on this page
        // as going 'Home' would make no sense within this section of the app.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
	}
	
	/**
	 * get the ID for the content view, specific to the derived class
	 * 
	 * @return the ID for the content view
	 */
    protected int getContentResourceId()
    {
    	return R.layout.polygon_dialog;
    }

	@Override
	protected void setExistingPoints()
	{
		// When restoring saved state, reqCode is not read from the extras, so it keeps its current
		// value.
		if (pointString != null)
		{
			String points = pointString;
			setPolygon(points);
		}
		else
		{
	        Bundle extras = getIntent().getExtras();
	        if (extras != null)
	        {    		        	
	        	reqCode = extras.getInt("request_code");
	        	String points = extras.getString(INTENT_EXTRA_POINTS);
	        	
	        	if (reqCode == 1 || reqCode == 4)
	        	{
	        		setPolygon(points);
	        	}
	        	else if (reqCode == 2)
	        	{
	        		// For code 2, any incoming point string is ignored and the map starts empty.
	        		buttonUndo.setEnabled(false);
	        		buttonDone.setEnabled(false);    			
	        		buttonClear.setEnabled(false);    			
	        	}
	        	else
	        	{
	        		buttonUndo.setEnabled(false);
	        		buttonDone.setEnabled(false);
	        		
	        		// Code 3 (and any unknown code) keeps the target row so myDoneClickHandler can
	        		// return it with the result.
	        		targetRow = extras.getInt(TARGET_ROW);
	        		buttonClear.setEnabled(false);
	        	}
	        }
		}	
	}

	@Override
	protected void setGoogleMap()
	{
		super.setGoogleMap();

		if (googleMap != null)
		{
	    	googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener()
	    	{
				@Override
				public void onMapClick(LatLng latLng)
				{
		        	// Point modes keep exactly one point, so each tap replaces the previous one.
		        	if (reqCode == 2 || reqCode == 3)
		        	{
		        		// GoogleMap.clear() also removes the current location marker, so its
		        		// position is read first and the marker is re-added.
		        		LatLng tempPos = currentLocMarker.getPosition(); 
						googleMap.clear();
		            	pointList.clear();
		            	
		        		MarkerOptions options = new MarkerOptions().position(tempPos).icon(markerIcon);
		        		currentLocMarker = googleMap.addMarker(options);

		        		pointList.add(latLng);
		        		googleMap.addMarker(new MarkerOptions().position(latLng).icon(sSymbol));
		        		
		        		updateButtons();		        			
		        	}
		        	else
		        	{
			    		pointList.add(latLng);
			    		updateMap();		        			
		        	}				
				}    		
	    	});
	    	
	    	googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener()
	    	{
				@Override
				public void onCameraChange(CameraPosition position)
				{
					if (googleMapFragment.isUserTouch())
					{
						// This flag is only ever set here, never cleared.
						userTouch = true;
					}
				}
	    	});
	
	    	// Default camera target at zoom 10, used until a location is supplied.
	    	LatLng coordinates = new LatLng(43.085, -70.8135);
	
			currentLocMarker = googleMap.addMarker(new MarkerOptions()
			        .position(coordinates)
			        .title(getString(R.string.label_map_point_grt_title))
			        .snippet(getString(R.string.label_map_point_grt_desc))
			        .icon(markerIcon)
			        .anchor(0.0f, 1.0f)
			        .position(coordinates));
			
	    	googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(coordinates, 10.0f));        
	        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
	        googleMap.setLocationSource(this);
	        
	        updateMap(); 	
	        
	        // Set before setExistingPoints so restored points are drawn on a map that is already
	        // marked ready.
	        isMapSet = true;
	        
	        setExistingPoints();
		}
	}

	@Override
	public void setupArcGISMarkerSymbols()
	{
		symbol_multiply = new PictureMarkerSymbol(getResources().getDrawable(R.drawable.symbol_multiply_arc));		
		letter_e_symbol = new PictureMarkerSymbol(getResources().getDrawable(R.drawable.letter_e_arc));		
		letter_s_symbol = new PictureMarkerSymbol(getResources().getDrawable(R.drawable.letter_s_arc));				
	}

	@Override
	protected void handleSingleTap(float x, float y)
	{
		Point mapPoint = arcGISfragment.screenPointToMapPointTheLongWay(x, y);
		
		if (mapPoint != null)
		{
			// Point modes draw a single marker and skip drawPoly, so no line or polygon is ever
			// drawn for them.
			if (reqCode == 2 || reqCode == 3)
			{
				arcGisGraphicLayer.removeAll();
		    	arcPointList.clear();
		    	
				Graphic graphic = new Graphic(mapPoint, letter_e_symbol);
				arcGisGraphicLayer.addGraphic(graphic);
				
				arcPointList.add(mapPoint);
				
        		updateButtons();			
        		refreshMap();
			}
			else
			{
				arcPointList.add(mapPoint);
				drawPoly();
			}
		}	
	}
	
	/**
	 * Initialize the layers, then draw any existing line or polygon.
	 */
	protected void initializeLayerLists()
	{
		super.initializeLayerLists();
		
		// Only lines and polygons are redrawn here; point modes draw nothing until the first tap.
		if (reqCode == 1 || reqCode == 4)
		{
	        drawPoly();
		}
	}	
	
	private void updateMap()
	{
		// clear() removes every marker and polyline, including the current location marker, which
		// is recreated below.
    	LatLng tempPos = currentLocMarker.getPosition(); 
		googleMap.clear();
		MarkerOptions options = new MarkerOptions().position(tempPos).icon(markerIcon);
		currentLocMarker = googleMap.addMarker(options);
    	
    	for (int i = 0; i < pointList.size(); i++)
    	{
    		// The first point gets the S marker and the last the E marker; with one point only S
    		// is drawn, and no line.
    		if (i == 0)
    		{
    			googleMap.addMarker(new MarkerOptions().position(pointList.get(i)).icon(sSymbol));    			
    		}
    		else if (i == pointList.size() - 1)
    		{
    			googleMap.addMarker(new MarkerOptions().position(pointList.get(pointList.size()-1)).icon(eSymbol));    			

    			PolylineOptions line = new PolylineOptions().add(pointList.get(i-1), pointList.get(i)).width(5).color(Color.RED);    	
        		googleMap.addPolyline(line);

	        	// close the polygon back to the first point
	        	if (reqCode == 1)
	        	{
	        		// With only 2 points this closing segment lies over the single edge already
	        		// drawn.
	        		PolylineOptions line2 = new PolylineOptions().add(pointList.get(0), pointList.get(i)).width(5).color(Color.RED);    	
	        		googleMap.addPolyline(line2);	        		
	        	}    			
    		}
    		else
    		{
    			googleMap.addMarker(new MarkerOptions().position(pointList.get(i)).icon(multSymbol));
    			
        		PolylineOptions line = new PolylineOptions().add(pointList.get(i-1), pointList.get(i)).width(5).color(Color.RED);    	
        		googleMap.addPolyline(line);
    		}
    	}
    	
    	updateButtons();
	}

	/**
	 * set the points for the line/poly for a google map
	 * 
	 * @param points - the set of coordinate pairs as a string
	 */
	public void setPoints(String points)
	{
		// Null or empty input leaves the current points unchanged and only refreshes the buttons.
		if (points != null && !points.isEmpty())
		{
			// the points are separated by ';',
			// so, split on the ';' delimiter to get the individual points
	    	String ptList[] = points.split(";");
	    	
	    	// A string made only of ';' splits to a zero-length array, so the old points are kept.
	    	if (ptList.length > 0)
	    	{
	    		pointList.clear();
	    		
	    		for (String s:ptList)
	    		{
	    			// each point is then made up of two coordinates separated by ','
	    			String point[] = s.split(",");
	    			
	    			// Pieces that are not exactly two comma-separated values are skipped silently;
	    			// a non-numeric value throws NumberFormatException.
	    			if (point.length == 2)
	    			{
	    				// Values are parsed as float, which keeps about 7 significant digits, so
	    				// the sixth decimal written by getPoints may not survive a round trip.
	    				// lat is first, lon second, as getPoints writes them
	    				float fLat = Float.valueOf(point[0]);
	    				float fLon = Float.valueOf(point[1]);
	    				
	    				// when placing onto the map. Lat is always first
	    				LatLng gpoint = new LatLng(fLat, fLon);
	    				pointList.add(gpoint);
	    			}
	    		}
	    		updateMap();
	    	}
		}
		
		updateButtons();
    }
	
	/**
	 * set the points for the line/poly for an ArcGIS map
	 * 
	 * @param points - the set of coordinate pairs as a string
	 */
	public void setArcPoints(String points)
	{
		if (points != null && !points.isEmpty())
		{
			// the points are separated by ';',
			// so, split on the ';' delimiter to get the individual points
	    	String ptList[] = points.split(";");
	    	
	    	if (ptList.length > 0)
	    	{
	    		arcPointList.clear();
	    		
	    		for (String s:ptList)
	    		{
	    			// each point is then made up of two coordinates separated by ','
	    			String point[] = s.split(",");
	    			
	    			if (point.length == 2)
	    			{
	    				// lat is first, lon second, as getPoints writes them
	    				float fLat = Float.valueOf(point[0]);
	    				float fLon = Float.valueOf(point[1]);
	    			
	    				// when placing onto the ArcMap. Lon is always first
	    				com.esri.core.geometry.Point gpoint = arcGISfragment.convertToMapPoint(fLon, fLat);
	
	    				arcPointList.add(gpoint);
	    			}
	    		}
	    		
	    		drawPoly();
	    	}
		}
		
		updateButtons();
    }
	
    /**
     * get the points formatted as a String
     * 
     * The points for lines and polygons are formatted lat,lon;lat,lon and so on
     * 
     * The points for points are formatted lat,lon
     * 
     * @return the String with the lat,lon pair(s)
     * 
     */
    public String getPoints()
    {
		String retVal = "";
    	// Always six decimals, e.g. 43.085 gives "43.085000". The '#' integer part drops a leading
    	// zero, so 0.5 gives ".500000". The decimal separator is always '.'.
    	DecimalFormat df = new DecimalFormat("#.000000", DecimalFormatSymbols.getInstance(Locale.US));
		
    	if (reqCode == 1 && pointList.size() > 0)
    	{
    		StringBuilder sb = new StringBuilder();
    		
    		for (LatLng p:pointList)
    		{
    			// An empty builder marks the first pair, so no ';' comes before it.
    			if (!sb.toString().isEmpty())
    			{
    				sb.append(';');
    			}
    			
				sb.append(df.format(p.latitude));
				sb.append(',');
				sb.append(df.format(p.longitude));
    		}
    		
    		retVal = sb.toString();
    	}
    	
    	// This is a separate if rather than an else-if, so for code 1 none of the branches below
    	// runs and retVal keeps the value built above.
    	if (reqCode == 4)
    	{
        	if (pointList.size() > 0)
        	{
        		StringBuilder sb = new StringBuilder();
        		
        		for (LatLng p:pointList)
        		{
        			if (!sb.toString().isEmpty())
        			{
        				sb.append(';');
        			}
        			
        			sb.append(df.format(p.latitude));
    				sb.append(',');
    				sb.append(df.format(p.longitude));        			
        		}
        		
        		retVal = sb.toString();
        	}					
    	}
    	else if (reqCode == 2 || reqCode == 3)
    	{    		    	
    		// With no point this returns "", because retVal starts empty.
    		if (pointList.size() == 1)
    		{
    			LatLng p = pointList.get(0);
    			retVal = df.format(p.latitude) + "," + df.format(p.longitude);
    		}
    	}
    	
        return retVal;
    }

    /**
     * get the points formatted as a String for an ArcMap
     * 
     * The points for lines and polygons are formatted lat,lon;lat,lon and so on
     * 
     * The points for points are formatted lat,lon
     * 
     * @return the String with the lat,lon pair(s)
     */
    public String getPointsArc()
    {
		String retVal = "";
    	DecimalFormat df = new DecimalFormat("#.000000", DecimalFormatSymbols.getInstance(Locale.US));
		
    	if (reqCode == 1 && arcPointList.size() > 0)
    	{
    		StringBuilder sb = new StringBuilder();
    		
    		for (Point p:arcPointList)
    		{
    			if (!sb.toString().isEmpty())
    			{
    				sb.append(';');
    			}
    			
    			// Y is latitude and X is longitude, so the output is written lat,lon.
    			Point latLonPoint = arcGISfragment.mapPointToLonLatPoint(p);
    			
    			// this could be null if the conversion fails
    			if (latLonPoint != null)
    			{
	    			sb.append(df.format(latLonPoint.getY()));
	    			sb.append(',');
	    			sb.append(df.format(latLonPoint.getX()));    				
    			}
    		}
    		
    		retVal = sb.toString();
    	}
    	
    	if (reqCode == 4)
    	{
        	if (arcPointList.size() > 0)
        	{
        		StringBuilder sb = new StringBuilder();
        		
        		for (Point p:arcPointList)
        		{
        			if (!sb.toString().isEmpty())
        			{
        				sb.append(';');
        			}
        			
        			Point lonLatPoint = arcGISfragment.mapPointToLonLatPoint(p);
        			
        			if (lonLatPoint != null)
        			{
	        			sb.append(df.format(lonLatPoint.getY()));
	    				sb.append(',');
	    				sb.append(df.format(lonLatPoint.getX()));        				
        			}
        		}
        		
        		retVal = sb.toString();
        	}					
    	}
    	else if (reqCode == 2 || reqCode == 3)
    	{    		    	
    		if (arcPointList.size() == 1)
    		{
    			StringBuilder sb = new StringBuilder();
    			
    			Point lonLatPoint = arcGISfragment.mapPointToLonLatPoint(arcPointList.get(0));
    			
    			if (lonLatPoint != null)
    			{
        			sb.append(df.format(lonLatPoint.getY()));
    				sb.append(',');
    				sb.append(df.format(lonLatPoint.getX()));    				
    			}
    			
    			retVal = sb.toString();  			
    		}
    	}    	
	
    	return retVal;
    }
    
    /**
     * draw or redraw the poly based on the REQUEST code
     */
    private void drawPoly()
    {
    	// Every code other than 1 is drawn as an open line, which includes the point codes if this
    	// is reached for them.
    	if (reqCode == 1)
    	{
    		drawPolygonArc();
    	}
    	else
    	{
    		drawPolyLineArc();
    	}
    }
    
    /**
     * draw a line for an ArcGIS map in a graphics layer at the appropriate points
     */
    private void drawPolyLineArc()
    {
    	arcGisGraphicLayer.removeAll();

    	if (arcPointList.size() > 1)
    	{
    		for (int idx = 0; idx < arcPointList.size(); idx++)
    		{   	
    			// One red segment joins each point to the next, and the last point starts no
    			// segment.
    			if (idx != arcPointList.size() - 1)
    			{
	    			com.esri.core.geometry.Polyline poly = new com.esri.core.geometry.Polyline();
	
	    			Point p = arcPointList.get(idx);    			
	    			poly.startPath(p.getX(), p.getY());
	
	    			Point p2 = arcPointList.get(idx+1);
	    			
	    			poly.lineTo(p2.getX(), p2.getY());
	    			Graphic graphic = new Graphic(poly, new com.esri.core.symbol.SimpleLineSymbol(Color.RED, 2));
	    			
	        		arcGisGraphicLayer.addGraphic(graphic);           			
    			}
    			
    			Graphic graphic;
    			
    			if (idx == 0)
    			{
    				graphic = new Graphic(arcPointList.get(idx), letter_s_symbol);    					
    			}
    			else if (idx == arcPointList.size()-1)
    			{
    				graphic = new Graphic(arcPointList.get(idx), letter_e_symbol);    					    				
    			}
    			else
    			{
    				graphic = new Graphic(arcPointList.get(idx), symbol_multiply);    					    				    				
    			}

        		arcGisGraphicLayer.addGraphic(graphic);    
    		}
    	}
    	else if (arcPointList.size() == 1)
    	{
			Graphic graphic = new Graphic(arcPointList.get(0), letter_s_symbol);
			arcGisGraphicLayer.addGraphic(graphic);
    	}
    	
		updateButtons();
    }
    
    /**
     * draw a polygon for an ArcGIS map in a graphics layer at the appropriate points
     */
    private void drawPolygonArc()
    {
    	arcGisGraphicLayer.removeAll();
    	
    	if (arcPointList.size() > 1)
    	{
    		// Each point starts one segment to the next, and the last joins back to the first, so
    		// n points give n edges; 2 points draw the same edge twice.
    		for (int idx = 0; idx < arcPointList.size(); idx++)
    		{    
    			com.esri.core.geometry.Polyline poly = new com.esri.core.geometry.Polyline();

    			Point p = arcPointList.get(idx);    			
    			poly.startPath(p.getX(), p.getY());

    			// the last point is joined back to the first one
    			Point p2;
    			if (idx == arcPointList.size() - 1)
    			{
    				p2 = arcPointList.get(0);
    			}
    			else
    			{
    				p2 = arcPointList.get(idx+1);
    			}
    			
    			poly.lineTo(p2.getX(), p2.getY());
    			
    			Graphic graphic;
    			
    			if (idx == 0)
    			{
    				graphic = new Graphic(arcPointList.get(idx), letter_s_symbol);    					
    			}
    			else if (idx == arcPointList.size()-1)
    			{
    				graphic = new Graphic(arcPointList.get(idx), letter_e_symbol);    					    				
    			}
    			else
    			{
    				graphic = new Graphic(arcPointList.get(idx), symbol_multiply);    					    				    				
    			}
    			
    			Graphic line = new Graphic(poly, new com.esri.core.symbol.SimpleLineSymbol(Color.RED, 2));    			
        		
        		// The segment goes in before the marker so the marker is drawn on top of it.
        		arcGisGraphicLayer.addGraphic(line);          			
        		arcGisGraphicLayer.addGraphic(graphic);        
    		}
    	}
    	else if (arcPointList.size() == 1)
    	{
			Graphic graphic = new Graphic(arcPointList.get(0), letter_s_symbol);
			arcGisGraphicLayer.addGraphic(graphic);
    	}
    	
		updateButtons();
    }
    
    // GA stuff -------------------------------------------------------------------------------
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
    protected void onDestroy() 
    {
    	super.onDestroy();
    	
        // The list is emptied and the listeners detached so nothing keeps referring to the map
        // after destroy.
        if(pointList != null) 
        {
        	pointList.clear();
        }
    	
        if(buttonUndo != null) 
        {
        	buttonUndo.setOnClickListener(null);
        }

        if(buttonDone != null) 
        {
        	buttonDone.setOnClickListener(null);
        }
        
        sSymbol = null;
        eSymbol = null;
        multSymbol = null;
    } 
    
    // event handlers for the Done, Undo and Clear buttons -----------------------------------
    /**
     * Click Handler for the Done button
     * 
	 * @param v - the View (not used, but needed)
     */
	public void myDoneClickHandler(View v)
	{
		// The point count is checked again here as well as through the button state from
		// updateButtons.
		if (reqCode == 1)
        {
			int checkPoint;
			
			if (isGoogleMap)
			{
				checkPoint = pointList.size();
			}
			else
			{
				checkPoint = arcPointList.size();
			}
			
        	// must have at least 3 points to make a polygon
        	if (checkPoint > 2)
        	{
        		Intent data = new Intent();

        		String points;
        		if (isGoogleMap)
        		{
        			points = getPoints();
        		}
        		else
        		{
        			points = getPointsArc();
        		}
        		data.putExtra(INTENT_EXTRA_DATA, points);
        		setResult(RESULT_OK, data);
        		finish();
        	}
        	else
        	{
    			showErrorMsg();        		
        	}
        }
		else if (reqCode == 4)
        {
			int checkPoint;
			
			if (isGoogleMap)
			{
				checkPoint = pointList.size();
			}
			else
			{
				checkPoint = arcPointList.size();
			}
			
        	// must have at least 2 points to make a line
        	if (checkPoint > 1)
        	{
        		Intent data = new Intent();

        		String points;
        		if (isGoogleMap)
        		{
        			points = getPoints();
        		}
        		else
        		{
        			points = getPointsArc();
        		}
        		
        		data.putExtra(INTENT_EXTRA_DATA, points);
        		setResult(RESULT_OK, data);
        		finish();
        	}
        	else
        	{
    			showErrorMsg();        		
        	}
        }
		else if (reqCode == 2)
        {
    		Intent data = new Intent();

    		String points;
    		
    		if (isGoogleMap)
    		{
    			points = getPoints();
    		}
    		else
    		{
    			points = getPointsArc();
    		}
    		
    		data.putExtra(INTENT_EXTRA_DATA, points);
    		setResult(RESULT_OK, data);
    		finish();        	
        }
		else
		{
    		Intent data = new Intent();
    		data.putExtra(INTENT_EXTRA_DATA_GPS_QUESTION, isGoogleMap ? getPoints():getPointsArc());
    		data.putExtra(TARGET_ROW, targetRow);
    		setResult(RESULT_OK, data);
    		finish();        	        	
		}
	}

	/**
	 * Show an error dialog - an explanation of why a polygon or line cannot be
	 * created with too few points
	 */
	public void showErrorMsg()
	{
		Resources res = CollectApp.getCollectResources();
		
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		
		dlg.setTitle(res.getString(R.string.error_incomplete_polygon_title));
		dlg.setMessage(res.getString(R.string.error_incomplete_polygon_msg));
		dlg.show();
	}
	
    /**
     * Click Handler for the Undo button
     * 
	 * @param v - the current View (not used, but needed)
     */
	public void myUndoClickHandler(View v)
	{
		// Throws IndexOutOfBoundsException on an empty list; updateButtons keeps Undo disabled
		// when there are no points.
		if (isGoogleMap)
		{
	    	pointList.remove(pointList.size() - 1);
	    	LatLng tempPos = currentLocMarker.getPosition();
	    	googleMap.clear();
	    	currentLocMarker = googleMap.addMarker(new MarkerOptions().position(tempPos).icon(markerIcon));
	    	
	    	updateMap();
		}
		else
		{
			arcPointList.remove(arcPointList.size()-1);
	    	drawPoly();			
		}
		
		updateButtons();
	}	
	
    /**
     * Click Handler for the Clear button
     * 
	 * @param v - the current View (not used, but needed)
     */
    public void myClearClickHandler(View v)
	{
		if (isGoogleMap)
		{
	    	// The position is read before clear(), which removes the current location marker, so
	    	// the marker can be recreated where it was.
	    	LatLng tempPos = currentLocMarker.getPosition(); 
	    	googleMap.clear();
	    	pointList.clear();
	    	
			MarkerOptions options = new MarkerOptions().position(tempPos).icon(markerIcon);
			currentLocMarker = googleMap.addMarker(options);
		}
		else
		{
	    	arcPointList.clear();
			drawPoly();
		}
		
		updateButtons();
	}

    
    /**
     * Wrapper for the request code and the current points
     */
    public class MyDataObject
    {
    	public int reqCode;
    	public String currentPoints;
    }
}

package com.vellevan.collectlibrary;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.esri.android.map.CalloutPopupWindow;
import com.esri.android.map.CalloutStyle;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.tasks.identify.IdentifyParameters;
import com.esri.core.tasks.identify.IdentifyResult;
import com.esri.core.tasks.identify.IdentifyTask;
import com.vellevan.collectlibrary.helpers.AppHelper;
import com.vellevan.collectlibrary.helpers.ToastMaster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/*
 *  This class defines an activity for identifying layer features from a rest service.
 *  Lower level mechanisms such as location data and MapView setups are inherited from the
 *  MapActivity, which implements useful functionality intended for MapView-driven activities.
 */
public class IdentifyActivity extends MapActivity
{

	/**
	 * Shared by all instances; a tap is ignored while this dialog is showing, so only one identify
	 * runs at a time.
	 */
	static ProgressDialog dialog;
	/*
	 * This key value can be used to access the option resultBundle when a result is provided that includes the results of an
	 * identify operation.
	 */
	
	public static final String INTENT_EXTRA_IDENTIFY_DATA = "IdentifyData";

	/**
	 * Holds attribute name/value pairs across all results. Pair equality is by both members, so
	 * the same name with a different value is kept as a separate row.
	 */
	private final List<Pair<String, String>> selectedResultsList = new ArrayList<Pair<String, String>>(50);
	private final IdentifyParameters params = new IdentifyParameters();
	private ListView popupListView;
	private View popupContent;
	private ResultsPopup cpw;
	private int identifyResultColor;
	private final static int tapRadius = 3;
	private static int calloutWidth;
	private static int calloutHeight;
	private int detailId;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	/**
	 * Implement the work required to configure the custom part of the IdentifyActivity.
	 * 
	 * @param savedInstanceState
	 *            passed through from the most derived onCreate method available to the MapActivity class.
	 */
	@Override
	protected void doPrivateCreation(Bundle savedInstanceState)
	{
		/*
		 * Get the sources of colors to surface in this interface.
		 */
		this.identifyResultColor = this.getResources().getColor(R.color.identify_symbol_color);
		/*
		 * Get the detailId for this identify operation. It is passed back with the identify results.
		 */
		this.detailId = this.getIntent().getIntExtra("detail_id", -1);

		/*
		 * Configure the identify parameters.
		 */

		this.params.setTolerance(IdentifyActivity.tapRadius);
		this.params.setDPI(98);
		this.params.setLayerMode(0);
		this.params.setReturnGeometry(true);

		/*
		 * Retrieve the 'global' values related to the Callout defined in the dimension resources.
		 */
		IdentifyActivity.calloutWidth = this.getResources().getDimensionPixelSize(R.dimen.arcgis_callout_width);
		// These statics are read by ResultsPopup.setupSizes, so this method must run before any
		// popup is built.
		IdentifyActivity.calloutHeight = this.getResources().getDimensionPixelSize(R.dimen.arcgis_callout_height);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.vellevan.collectlibrary.MapActivity#loadArcLayers()
	 */
	@Override
	protected boolean loadArcLayers()
	{
		// Layers are set to show on ready only when the base class loaded them successfully.
		boolean result = super.loadArcLayers();

		if (result)
		{
			/*
			 * For the Identify activity, we turn on the show on ready option for all ArcGIS service layers. This setting will
			 * cause services to be displayed as they become ready.
			 */

			for (final ArcServiceLayer serviceLayer : this.overLayLayers)
			{
				serviceLayer.setShowOnReady(true);
			}
		}

		return result;
	}

	/*
	 *
	 * (non-Javadoc)
	 *
	 * @see com.vellevan.collectlibrary.MapActivity#handleSingleTap(float, float)
	 */
	@Override
	protected void handleSingleTap(final float x, final float y)
	{
		// Identify only when no callout or progress dialog is visible, the map is loaded, and
		// there is at least one overlay layer.
		if (((this.cpw == null) || !this.cpw.isShowing()) && ((IdentifyActivity.dialog == null) || !IdentifyActivity.dialog.isShowing())
				&& (this.arcMap != null) && this.arcMap.isLoaded()
				&& (this.overLayLayers.size() != 0))
		{
			/*
			 * Convert the device screen point into the map point.
			 */
			final Point identifyPoint = this.arcGISfragment.screenPointToMapPoint(x, y);
			/*
			 * Set the identify parameters and perform the identify.
			 */
			this.params.setGeometry(identifyPoint);
			this.params.setSpatialReference(this.arcMap.getSpatialReference());
			this.params.setMapHeight(this.arcMap.getHeight());
			this.params.setMapWidth(this.arcMap.getWidth());

			final Envelope env = new Envelope();

			// The current extent is copied into a plain Envelope for the identify parameters.
			this.arcMap.getExtent().queryEnvelope(env);
			this.params.setMapExtent(env);

			// A new task is created per tap because an AsyncTask can be executed only once.
			final ArcGISIdentifyTask task = new ArcGISIdentifyTask(identifyPoint);

			task.execute(this.params);
		}
	}

	/*
	 *
	 * (non-Javadoc)
	 *
	 * @see com.vellevan.collectlibrary.MapActivity#getContentResourceId()
	 */
	@Override
	protected int getContentResourceId()
	{
		return R.layout.identify_activity;
	}

	/*
	 *
	 * (non-Javadoc)
	 *
	 * @see com.vellevan.collectlibrary.MapActivity#setupTitle()
	 */
	@Override
	protected void setupTitle(String title)
	{
		String titleString = title;
		if ((titleString == null) || titleString.isEmpty())
		{
			titleString = this.getString(R.string.label_appname);
		}
		final ActionBar ab = this.getSupportActionBar();
		ab.setTitle(titleString);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		this.getSupportActionBar().setHomeButtonEnabled(false);
	}

	/*
	 *
	 * (non-Javadoc)
	 *
	 * @see com.vellevan.collectlibrary.MapActivity#setExistingPoints()
	 */
	@Override
	protected void setExistingPoints()
	{
	}

	/*
	 *
	 * (non-Javadoc)
	 *
	 * @see com.vellevan.collectlibrary.MapActivity#setupArcGISMarkerSymbols()
	 */
	@Override
	protected void setupArcGISMarkerSymbols()
	{
	}

	/*
	 *
	 * (non-Javadoc)
	 *
	 * @see com.vellevan.collectlibrary.MapActivity#initializeLayerLists()
	 */
	@Override
	protected void initializeLayerLists()
	{
		super.initializeLayerLists();

		// Runs after the base lists are built, so every overlay layer is selected for display.
		this.setAllOverlaysVisible();
	}

	/*
	 * Assign each overlay layer to be shown on the map.
	 */
	private void setAllOverlaysVisible()
	{
		for (final ArcServiceLayer serviceLayer : this.overLayLayers)
		{
			serviceLayer.select(true);
		}

	}

	/*
	 *
	 * (non-Javadoc)
	 *
	 * @see com.vellevan.collectlibrary.MapActivity#chooseGoogleMap()
	 */
	@Override
	protected void chooseGoogleMap()
	{
		/*
		 * This activity is unable to use the Google maps. So just set the result of this activity to CANCELED.
		 */
		this.setResult(RESULT_CANCELED);
		// Only ArcGIS maps can be identified, so choosing the Google map ends the activity with
		// RESULT_CANCELED.
		this.finish();
	}

	private void onReceiveIdentifyResults(final IdentifyResult[] results, final Point anchor)
	{
		/*
		 * Clear the selection results and prepare to accumulate.
		 */
		this.selectedResultsList.clear();
		/*
		 * Clear any highlights.
		 */
		this.arcGisGraphicLayer.removeAll();

		for (final IdentifyResult result : results)
		{
			/*
			 * Create a highlighted area for this service.
			 */
			final Geometry geometry = result.getGeometry();
			if (geometry instanceof Polygon)
			{
				final Polygon polygon = (Polygon) geometry;
				final SimpleFillSymbol fillSymbol = new SimpleFillSymbol(this.identifyResultColor, SimpleFillSymbol.STYLE.SOLID);
				this.arcGisGraphicLayer.addGraphic(new Graphic(polygon, fillSymbol));
			}
			/*
			 * Collect the result in a list that can be used to populate a list view to be displayed to the user.
			 */
			final Map<String, Object> attr = result.getAttributes();
			if (attr != null)
			{

				for (final Map.Entry<String, Object> entry : attr.entrySet())
				{
					final String valString = entry.getValue().toString();
					final Pair<String, String> pair = new Pair<String, String>(entry.getKey(), valString);

					final int pairIndex = this.selectedResultsList.indexOf(pair);
					/*
					 * Just add the pair if it is not there.
					 */
					if (pairIndex == -1)
					{
						this.selectedResultsList.add(pair);
					}
				}
			}
		}
		/*
		 * We can construct the Identify results by populating the popupview with data and pop up the view.
		 */
		this.showSelectedResults(anchor);
	}

	private void createIdentifyContent()
	{
		final LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.identify_popup, null);

		if (layout != null)
		{
			final ListView listView = (ListView) layout.findViewById(R.id.identify_list);

			if (listView != null)
			{
				final Button okButton = (Button) layout.findViewById(R.id.importButton);
				final Button cancelButton = (Button) layout.findViewById(R.id.cancelButton);
				if (cancelButton != null)
				{
					cancelButton.setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(final View view)
						{
							if ((IdentifyActivity.this.cpw != null) && IdentifyActivity.this.cpw.isShowing())
							{
								IdentifyActivity.this.cpw.hide();
							}

						}
					});
				}
				if (okButton != null)
				{
					okButton.setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(final View view)
						{

							final Bundle resultBundle = new Bundle(IdentifyActivity.this.selectedResultsList.size());

							for (final Pair<String, String> resultPair : IdentifyActivity.this.selectedResultsList)
							{
								final String key = resultPair.first.toString();
								final String value = resultPair.second.toString();
								// Bundle keys are attribute names, so when a name appears with
								// several values the last pair in the list wins.
								resultBundle.putString(key, value);
							}

							final Intent resultIntent = new Intent();

							resultIntent.putExtra(IdentifyActivity.INTENT_EXTRA_IDENTIFY_DATA, resultBundle);
							// Echo the caller's detail id so it can match the result to its
							// request.
							resultIntent.putExtra("detail_id", IdentifyActivity.this.detailId);

							IdentifyActivity.this.setResult(RESULT_OK, resultIntent);

							IdentifyActivity.this.finish();
						}
					});
				}
				IdentifyActivity.this.popupContent = layout;
				IdentifyActivity.this.popupListView = listView;
			}
		}

	}

	/*
	 * Build the callout content and expose in order to provide the next step in the identification operation.
	 */

	private void showSelectedResults(final Point anchor)
	{
		// The content is re-inflated for every result set so the list view and button handlers are
		// fresh. The existing popup is reused through setContent, which reapplies the fixed size.
		this.createIdentifyContent();

		final IdentifyDataAdapter adapter = new IdentifyDataAdapter(this, R.layout.identify_pair, this.selectedResultsList);
		/*
		 * Set the content of the array adapter to the items contained.
		 */
		this.popupListView.setAdapter(adapter);
		/*
		 * Then use a new popupview to display that content.
		 */
		if (this.cpw == null)
		{
			this.cpw = new ResultsPopup(this.popupContent);

			final String theme = AppHelper.getTheme(this);
			final boolean isDark = AppHelper.isDarkTheme(theme);
			int textColor = Color.BLACK;
			int styleResource = R.xml.identify_callout_light_style;

			if (isDark)
			{
				styleResource = R.xml.identify_callout_style;
				textColor = Color.WHITE;
			}

			this.cpw.setStyle(this, styleResource);

			final CalloutStyle style = this.cpw.getStyle();

			this.popupListView.setBackgroundColor(style.getBackgroundColor());
			adapter.setTextColor(textColor);
		}
		else
		{
			this.cpw.setContent(this.popupContent);
		}
		// This is always non-null here, because it was assigned in one of the branches above.
		if (this.cpw != null)
		{
			/*
			 * Show the popup view anchored to the tap point.
			 */
			this.cpw.showCallout(this.arcMap, anchor, 0, 0);
		}
	}

	private Point getCalloutCenterPoint()
	{

		/*
		 * This value needs to be the center of the callout window.
		 *
		 * Use the components of the popup content view
		 */

		final Point anchor = this.cpw.getCoordinates();
		final Point screenPoint = this.arcGISfragment.mapPointToScreenPoint(anchor);

		Point result = null;

		// Null when the anchor cannot be mapped to the screen; the caller then skips centering.
		if (screenPoint == null)
		{
			result = null;
		}
		else
		{
			// The screen point is shifted right by half the callout width, with y unchanged.
			// Before layout the measured width is 0, so the dimension resource is used instead.
			// For example, a 400 px callout width shifts the point by 200 px.
			double originDeltaX = this.popupContent.getMeasuredWidth() / 2.0;
			if (originDeltaX == 0)
			{
				originDeltaX = IdentifyActivity.calloutWidth / 2.0;
			}

			final Point callOutScreenCenter = new Point(screenPoint.getX() + originDeltaX, screenPoint.getY());

			result = this.arcGISfragment.screenPointToMapPoint((float) callOutScreenCenter.getX(),
					(float) callOutScreenCenter.getY());
		}
		return result;
	}

	/*
	 *
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Removes every callout window, including this activity's popup.
		CalloutPopupWindow.removeAll();
	}

	class ResultsPopup extends CalloutPopupWindow
	{

		private int fixedWidth;
		private int fixedHeight;

		public ResultsPopup(final View view)
		{
			super(view);
			this.setupSizes(view);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.esri.android.map.CalloutPopupWindow#showCallout(com.esri.android.map.MapView,
		 * com.esri.core.geometry.Point, int, int)
		 */
		@Override
		public void showCallout(final MapView mapview, final Point mappoint, final int xoff, final int yoff)
		{
			super.showCallout(mapview, mappoint, xoff, yoff);

			/*
			 * We want to perform a center at the center of this popup view after some delay to give mapview a chance to process
			 * the showCallout request.
			 */
			final Runnable runnable = new Runnable()
			{

				/*
				 * (non-Javadoc)
				 *
				 * @see java.lang.Runnable#run()
				 */
				@Override
				public void run()
				{
					final Point centerPoint = IdentifyActivity.this.getCalloutCenterPoint();

					/*
					 * Skip centering when the point could not be translated.
					 */
					if (centerPoint != null)
					{
						IdentifyActivity.this.arcMap.centerAt(centerPoint, true);
					}

				}
			};

			final Handler handler = new Handler();
			/*
			 * Post the delayed action.
			 */
			handler.postDelayed(runnable, 25);

		}

		private void setupSizes(final View view)
		{

			/*
			 * Set the fixed size of this callout.
			 */
			this.fixedWidth = IdentifyActivity.calloutWidth;
			this.fixedHeight = IdentifyActivity.calloutHeight;
			/*
			 * Set the size to this size.
			 */
			this.setSize(this.fixedWidth, this.fixedHeight);

		}

		/*
		 *
		 * (non-Javadoc)
		 *
		 * @see com.esri.android.map.CalloutPopupWindow#setContent(android.view.View)
		 */
		@Override
		public void setContent(final View view)
		{
			super.setContent(view);
			this.setupSizes(view);
		}

		/*
		 *
		 * (non-Javadoc)
		 *
		 * @see com.esri.android.map.CalloutPopupWindow#getMaxWidth()
		 */
		@Override
		public int getMaxWidth()
		{

			final int superMax = super.getMaxWidth();

			// Never report a maximum smaller than the fixed size from the dimension resources, so
			// the callout is not shrunk below it.
			return this.fixedWidth > superMax ? this.fixedWidth : superMax;

		}

		/*
		 *
		 * (non-Javadoc)
		 *
		 * @see com.esri.android.map.CalloutPopupWindow#getMaxHeight()
		 */
		@Override
		public int getMaxHeight()
		{
			final int superMax = super.getMaxHeight();

			return this.fixedHeight > superMax ? this.fixedHeight : superMax;
		}
	}

	private final static class IdentifyDataAdapter extends
			ArrayAdapter<Pair<String, String>>
	{

		private int resourceId;
		private int textColor = Color.BLACK;

		/**
		 * @param context
		 * @param resource
		 * @param objects
		 */
		public IdentifyDataAdapter(final Context context, final int resource,
				final List<Pair<String, String>> objects)
		{
			super(context, resource, objects);
			this.resourceId = resource;
		}

		public void setTextColor(final int color)
		{
			this.textColor = color;
		}

		/*
		 *
		 * (non-Javadoc)
		 *
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent)
		{
			View v = convertView;

			// Rows are recycled, so the text color and values are set on every bind.
			if (v == null)
			{
				final LayoutInflater vi = (LayoutInflater) CollectApp.getCollectContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(this.resourceId, null);
			}
			final Pair<String, String> nameValue = this.getItem(position);
			if ((v != null) && (nameValue != null))
			{
				final TextView nameView = (TextView) v.findViewById(R.id.prop_name);
				/*
				 * Set the text color
				 */
				nameView.setTextColor(this.textColor);
				final TextView valView = (TextView) v.findViewById(R.id.prop_value);
				valView.setTextColor(this.textColor);
				nameView.setText(nameValue.first);
				valView.setText(nameValue.second);
			}

			return v;
		}
	}

	/*
	 * Shrink the text size of the given view until its text fits within the expected width.
	 */
	public static void correctWidth(final TextView textView, final int expectedWidth)
	{
		if (textView != null)
		{
			final Paint paint = new Paint();
			final Rect bounds = new Rect();
			paint.setTypeface(textView.getTypeface());
			float fontSize = textView.getTextSize();
			paint.setTextSize(fontSize);
			final CharSequence charSequence = textView.getText();
			if (charSequence != null)
			{
				final String text = charSequence.toString();
				paint.getTextBounds(text, 0, text.length(), bounds);

				// Steps down 1 px at a time until the measured text fits. Empty text has width 0
				// and skips the loop.
				while (bounds.width() > expectedWidth)
				{
					fontSize--;
					paint.setTextSize(fontSize);
					paint.getTextBounds(text, 0, text.length(), bounds);
				}
				// getTextSize returns pixels, so the size is set in pixel units to avoid a second
				// scaling.
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			}
		}

	}

	/**
	 * An asynchronous task that performs the identify operation against the enabled overlay layers.
	 */
	private class ArcGISIdentifyTask extends
			AsyncTask<IdentifyParameters, Void, IdentifyResult[]>
	{
		IdentifyTask mIdentifyTask;
		Point mAnchor;
		String url;

		/**
		 * Construct the task with an optional tap point.
		 *
		 * @param pt
		 *            may be null.
		 */
		public ArcGISIdentifyTask(final Point pt)
		{

			// The tap point anchors the callout when results arrive.
			this.mAnchor = pt;
			this.url = "";

		}

		@Override
		protected void onPreExecute()
		{
			IdentifyActivity.dialog = ProgressDialog.show(IdentifyActivity.this,
					IdentifyActivity.this.getString(R.string.identify_task_title),
					IdentifyActivity.this.getString(R.string.identify_task_message));

			// A touch outside the dialog cancels it, which in turn cancels the task.
			IdentifyActivity.dialog.setCanceledOnTouchOutside(true);

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(final DialogInterface dialogInterface)
				{
					// With cancel(true), onCancelled runs instead of onPostExecute.
					ArcGISIdentifyTask.this.cancel(true);
				}

			});
		}

		/**
		 * Perform the identify for each layer listed that is enabled.
		 */
		@Override
		protected IdentifyResult[] doInBackground(final IdentifyParameters... params)
		{
			// Each enabled layer is queried in turn and its results are accumulated. A layer that
			// throws contributes nothing; an empty array is reported by onPostExecute as no results.
			IdentifyResult[] mResult = null;
			final List<IdentifyResult> allResults = new ArrayList<IdentifyResult>();

			for (final ArcServiceLayer serviceLayer : IdentifyActivity.this.overLayLayers)
			{

				if (serviceLayer.isEnabled())
				{
					this.url = serviceLayer.layer.getUrl();

					this.mIdentifyTask = new IdentifyTask(this.url);

					mResult = null;

					if ((params != null) && (params.length > 0))
					{
						final IdentifyParameters mParams = params[0];

						try
						{
							// identify the result
							mResult = this.mIdentifyTask.execute(mParams);
							if (mResult != null)
							{
								allResults.addAll(Arrays.asList(mResult));
							}
						}
						catch (final Exception e)
						{
						}
					}
				}
			}
			return allResults.toArray(new IdentifyResult[allResults.size()]);
		}

		@Override
		protected void onCancelled(final IdentifyResult[] identifyResults)
		{
			if (IdentifyActivity.dialog.isShowing())
			{
				IdentifyActivity.dialog.dismiss();
			}
			final String msg = IdentifyActivity.this.getString(R.string.identify_task_cancelled);
			ToastMaster.showLongToast(IdentifyActivity.this,
					msg);
		}

		/**
		 * Get results and show them in the callout.
		 */
		@Override
		protected void onPostExecute(final IdentifyResult[] results)
		{

			if (IdentifyActivity.dialog.isShowing())
			{
				IdentifyActivity.dialog.dismiss();
			}

			// A null or empty result array shows a toast instead of the callout.
			if ((results != null) && (results.length > 0))
			{
				IdentifyActivity.this.onReceiveIdentifyResults(results, this.mAnchor);

			}
			else
			{
				final String msg = IdentifyActivity.this.getString(R.string.no_identify_results_message);
				// Show the user that the identify method has not produced any
				// results.
				ToastMaster.showLongToast(IdentifyActivity.this, msg);
			}
		}
	}

}

package com.vellevan.collectlibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.vellevan.collectlibrary.controls.AmazingListView;
import com.vellevan.collectlibrary.controls.MyFixedListView;
import com.vellevan.collectlibrary.helpers.AppHelper;
import com.vellevan.collectlibrary.helpers.LauncherIcon;
import com.vellevan.collectlibrary.helpers.ReportHelper;
import com.vellevan.collectlibrary.helpers.ReportSummary;
import com.vellevan.collectlibrary.helpers.SendReportReceiver;
import com.vellevan.collectlibrary.helpers.SingletonReportHelper;
import com.vellevan.collectlibrary.helpers.ToastMaster;

public class ViewTab extends ActionBarActivity implements 
	ReportHelper.OnPurgeSentDoneListener,
	ReportHelper.OnUndoCheckoutDoneListener,
	SingletonReportHelper.ReportListListener,
	SendReportReceiver.OnSendReportListener,
	ReportAdapter.onDeleteDoneListener {

	/* Broadcast receiver to handle all receipts of assessments. */
	private AssessmentReceiver assessmentListener;

	private CharSequence mDrawerTitle;
	/**
	 * mTitle is shown when the drawer is closed and mDrawerTitle when it is open.
	 */
	private CharSequence mTitle;

	private ActionBarDrawerToggle mDrawerToggle;
	private SectionNavigationAdapter adapter;

	private ProgressBar progressBar;
	private TextView loadingAssessments;
	private TextView tvTitle;
	private TextView tvNoItems;

	/** The handler */
	private static Handler handler = new Handler();

	/** Receiver for checkout broadcasts */
	private CheckoutReceiver checkOutreceiver;

	/** Helper for sending and purging reports */
	private ReportHelper reportHelper;

	/** Class managing the list of reports */
	private ReportAdapter m_reportAdapter = null;

	/** The list view */
	private MyFixedListView lvReports;

	/** Number of reports being processed */
	static public int reportCount = 0;

	/** Starting size of the list view */
	static public Integer cursorSizeCount = 0;

	/** Flag to send report */
	static public boolean saveAndSend = false;

	/** Flag to indicate if send has begun */
	static public boolean areReportsBeingSent = false;

	/** Progress bar and text to display while loading data */
	LinearLayout progressContainer;
	/**
	 * This progress bar and text form the footer row, shown only while the list is loading.
	 */
	ProgressBar bar;
	TextView loadingTextView;

	/** Static for starting message processing loops */
	protected static final int START = 0;

	/** Save the title which is put in an intent */
	public static final String TITLE = "Title";

	// Receiver for service broadcast
	BroadcastReceiver sendReportReceiver;

	// Intent action for report update broadcasts
	public static final String BROADCAST_ACTION = "com.vellevan.rdmscollect.reportupdate";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppHelper.applySharedTheme(this);
		setContentView(R.layout.viewtabreports);

		// Handle any Intent if was sent when we were launched.
		Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
		if (extras != null) {
			if (extras.containsKey(TITLE)) {
				// When the TITLE extra is present it sets both the open and closed drawer titles;
				// otherwise both use the default tab title.
				mTitle = mDrawerTitle = extras.getString(TITLE);
			} else {
				mTitle = mDrawerTitle = getString(R.string.label_tab_title_view);
			}
		}
		else 
		{
			mTitle = mDrawerTitle = getString(R.string.label_tab_title_view);
		}

		// The counters and send flag are static, so they outlive an instance; each new activity
		// starts them from zero and false.
		ViewTab.areReportsBeingSent = false;
		ViewTab.reportCount = 0;
		ViewTab.cursorSizeCount = 0;

		/* Progress bar and text to display while loading assessments */
		progressBar = (ProgressBar) findViewById(R.id.view_tab_progressbar);
		loadingAssessments = (TextView) findViewById(R.id.view_tab_text);
		tvTitle = (TextView) findViewById(R.id.textViewTitle);
		tvNoItems = (TextView) findViewById(R.id.textViewNoItems);
		// This text stays hidden until a finished load turns out to be empty.
		tvNoItems.setVisibility(View.GONE);
		lvReports = (MyFixedListView) findViewById(R.id.reportlist);

		/* Create the side menu */
		buildMenuDrawer();

		/* Now we start adding stuff to the view programmatically */

		/* Footer progress bar and text to display while updating list */
		progressContainer = new LinearLayout(this);
		progressContainer.setOrientation(LinearLayout.HORIZONTAL);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		bar = new ProgressBar(this);
		bar.setPadding(10, 10, 10, 10);
		bar.setLayoutParams(params);
		loadingTextView = new TextView(this);
		loadingTextView
		.setText(getString(R.string.progress_assessment_load_start));
		loadingTextView.setPadding(10, 10, 10, 10);
		progressContainer.addView(bar);
		progressContainer.addView(loadingTextView);

		/* Initialize the list adapter */
		reportHelper = new ReportHelper();
		m_reportAdapter = new ReportAdapter(this, lvReports, handler, reportHelper);
		m_reportAdapter.setDeleteDoneListener(this);
		m_reportAdapter.setOnUndoCheckoutDoneListener(this);

		// Create the BroadcastReceiver. It refreshes the list when a report update is broadcast.

		sendReportReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (m_reportAdapter != null) {
					m_reportAdapter.notifyDataSetChanged();
				}
			}
		}; 

		assessmentListener = new AssessmentReceiver(this);
		IntentFilter filter = new IntentFilter();
		// This action must match the one AssessmentReceiver checks, or broadcasts will not refresh
		// the list.
		filter.addAction("com.vellevan.rdmscollect.ASMNT");


		// Create and instance of the checkOutreceiver
		IntentFilter checkOutfilter = new IntentFilter(CheckoutReceiver.ACTION);
		// CATEGORY_DEFAULT is added so checkout broadcasts that carry this category still match
		// the filter.
		checkOutfilter.addCategory(Intent.CATEGORY_DEFAULT);
		checkOutreceiver = new CheckoutReceiver();
		// registers the checkOutreceiver and its intent filters
		this.registerReceiver(checkOutreceiver, checkOutfilter);

		registerReceiver(assessmentListener, filter);

		ActionBar ab = getSupportActionBar();
		ab.setTitle(mTitle);
	}

	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}

		if (view instanceof ViewGroup) {
			// Children are visited before removeAllViews, because once they are removed they can
			// no longer be reached to clear their drawable callbacks.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			// AdapterView subclasses throw UnsupportedOperationException from removeAllViews, so
			// list views keep their children while their drawables are still unhooked.
			try
			{
				((ViewGroup) view).removeAllViews();
			}
			catch (UnsupportedOperationException e)
			{
				/* if remove all views is not supported it is ok */
			}
		}
	}

	@Override
	public void onDestroy() {
		// The send listener is set in onResume, so the send receiver and service are torn down
		// only when a resume happened.
		if (reportHelper.hasOnSendReportListener()) {
			reportHelper.clearOnSendReportListener();
			reportHelper.destroySendReceiver();
			reportHelper.destroyService();
		}
		View v = findViewById(android.R.id.content);
		unbindDrawables(v);
		this.unregisterReceiver(checkOutreceiver);
		this.unregisterReceiver(sendReportReceiver);
		this.unregisterReceiver(assessmentListener);
		assessmentListener = null;
		SingletonReportHelper.getInstance().unregisterListener(this);
		SingletonReportHelper.getInstance().unregisterListener(m_reportAdapter);
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.view_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		// Handle your other action bar items...
		else {
			int id = item.getItemId();
			if (id == R.id.action_search) {
				Intent intent = new Intent(this, SearchActivity.class);
				// This activity finishes before search starts, so Back from search does not return
				// here.
				finish();
				startActivity(intent);
				this.overridePendingTransition(R.anim.right_slide_out,
						R.anim.left_slide_in);
				return true;
			}

			return super.onOptionsItemSelected(item);
		}
	}

	/*
	 * Report our paused and resumed state to CollectApp.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		CollectApp.activityPaused();
	}

	@Override
	protected void onResume() {
		super.onResume();
		CollectApp.activityResumed();
		// Create the send report receiver here
		reportHelper.createSendReceiver();
		// Set the OnSendReportListener
		reportHelper.setOnSendReportListener(this);
		reportHelper.setPurgeSentDone(this);

		registerReceiver(sendReportReceiver, new IntentFilter(BROADCAST_ACTION));
		// The status is reset before updateReportList reads it.
		SingletonReportHelper.resetStatus();
		updateReportList();
	}


	public void onReportErrorClick(View v) {
		// The row's tag must hold an Integer list position; any other tag throws here.
		int position = (Integer)v.getTag();

		ReportSummary summary = SingletonReportHelper.getInstance().getReport(position);
		if (summary != null) {
			String errMsg = summary.getSendError();
			if (errMsg != null && !errMsg.isEmpty()) {
				// If the row has no parent, loc stays {0, 0} and the toast appears at the very
				// top.
				int loc[] = new int[2];
				View parent = (View)v.getParent();
				if (parent != null) {
					parent.getLocationOnScreen(loc);	
				}
				// The y offset is the row's screen top, so a row at y=640 gets its error toast 640
				// px below the top edge.
				ToastMaster.showToastAtLocation(this, errMsg, Toast.LENGTH_SHORT, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, loc[1]);
			}	
		}
	}

	private void buildMenuDrawer() {
		// Set up the drawer. 
		DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer,
				R.string.drawer_open, R.string.drawer_close) { 
			/** Called when a drawer has settled in a completely closed state. */
			@Override
			public void onDrawerClosed(View view) {

				getSupportActionBar().setTitle(mTitle);
			}

			/** Called when a drawer has settled in a completely open state. */
			@Override
			public void onDrawerOpened(View drawerView) {

				getSupportActionBar().setTitle(mDrawerTitle);
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		AmazingListView mDrawerList = (AmazingListView) findViewById(R.id.left_drawer);

		adapter = new SectionNavigationAdapter(AppHelper.buildMenu(this));

		// Set the adapter for the list view
		mDrawerList.setAdapter(adapter);
		// Set the list's click listener
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// With attachToRoot false, the header is not added as a list child; it is only pinned.
		View headerView = LayoutInflater.from(this).inflate(R.layout.item_nav_header, mDrawerList, false); 
		mDrawerList.setPinnedHeaderView(headerView);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

	}

	/* The click listner for ListView in the navigation drawer */
	private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			LauncherIcon li = adapter.getItem(position);
			// An item with no intent acts as Back and uses the reverse slide animation.
			if (li.intent == null) {
				finish();
				ViewTab.this.overridePendingTransition(R.anim.left_slide_out,
						R.anim.right_slide_in);			
			} else if (li.intent.hasExtra("request_code")) {
				// We are starting an intent for results
				ViewTab.this.startActivityForResult(li.intent, 1);
				ViewTab.this.overridePendingTransition(R.anim.right_slide_out, R.anim.left_slide_in);
			} else {
				finish();
				ViewTab.this.startActivity(li.intent);
				ViewTab.this.overridePendingTransition(R.anim.right_slide_out, R.anim.left_slide_in);
			} 
		}
	}

	@Override
	public void reportListFetchFailed(String errorString) {
		progressBar.setVisibility(View.GONE);
		loadingAssessments.setVisibility(View.GONE);
		tvNoItems.setVisibility(View.GONE);
		lvReports.setVisibility(View.VISIBLE);

		try {
			// The footer is only added when the list was not loaded yet, and any exception from
			// removing it is ignored.
			lvReports.removeFooterView(progressContainer);
		} catch (Exception e) {}

		ToastMaster.showLongToast(this, errorString);
	}

	@Override
	public void reportListFilled() {
		progressBar.setVisibility(View.GONE);
		loadingAssessments.setVisibility(View.GONE);
		if (SingletonReportHelper.isEmpty()) {
			tvNoItems.setVisibility(View.VISIBLE);
		} else {
			tvNoItems.setVisibility(View.GONE);
		}
		lvReports.setVisibility(View.VISIBLE);

		try {
			lvReports.removeFooterView(progressContainer);
		} catch (Exception e) {}

		// saveAndSend is used once: it is cleared before sending, so later fills of the list do
		// not send the report again.
		if (saveAndSend && ReportActivity.currentReport != null) {
			saveAndSend = false;
			ToastMaster.showLongToast(this, getString(R.string.label_send_item_ok));
			ViewTab.areReportsBeingSent = true;
			String guid = ReportActivity.currentReport.getRepHdrGuid();
			ReportSummary reportSummary = SingletonReportHelper.getInstance().getReport(guid);
			if (reportSummary != null) {
				// Nothing is sent if no loaded summary matches the current report's guid.
				ReportHelper.sendReport(this, reportSummary, 0);
			}
		}
	}

	@Override
	public void reportListChanged() {
		// "No items" appears only once loading has finished (status 3), never while the list is
		// still filling.
		if (SingletonReportHelper.getInstance().getStatus() == 3 &&
				SingletonReportHelper.isEmpty()) {
			tvNoItems.setVisibility(View.VISIBLE);
		} else {
			tvNoItems.setVisibility(View.GONE);
		}
	}

	@Override
	public void onProgressChanged(int progress, int total) {
		tvTitle.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		loadingAssessments.setVisibility(View.GONE);
		loadingTextView.setVisibility(View.VISIBLE);
		String progressFormat = getString(R.string.progress_assessment_load_update);
		// The message shows what is left, for example total 20 and progress 5 gives 15.
		int remaining = total - progress;
		String progressMessage = String.format(progressFormat, remaining);
		loadingTextView.setText(progressMessage);
		lvReports.setVisibility(View.VISIBLE);
	}

	@Override
	public void onUndoCheckoutDone(String guid) {
		updateReportList();
	}

	private void updateReportList() {
		// The adapter is registered before the list is requested, so it receives the callbacks for
		// this request.
		SingletonReportHelper.getInstance().registerListener(m_reportAdapter);
		int status = SingletonReportHelper.getInstance().getStatus();
		lvReports.setAdapter(m_reportAdapter);

		// Status 3 means the report list is already loaded
		if (status != 3) {
			tvNoItems.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			loadingAssessments.setVisibility(View.VISIBLE);
			lvReports.setVisibility(View.GONE);
			// The footer is added with isSelectable false, so the loading row cannot be clicked.
			lvReports.removeFooterView(progressContainer);
			lvReports.addFooterView(progressContainer, null, false);
		}

		// The list is requested even when it is already loaded (status 3); the listener callbacks
		// then update the views.
		SingletonReportHelper.getInstance().requestReportList(this);
	}

	public class CheckoutReceiver extends BroadcastReceiver {
		public static final String ACTION = "com.vellevan.rdmscollect.intent.action.CHECKOUT_RECEIVER";

		@Override
		public void onReceive(Context context, Intent intent) {
			updateReportList();
		}
	}

	/*
	 * Inner class. Listens for assessment broadcasts and refreshes the list.
	 */
	private class AssessmentReceiver extends BroadcastReceiver {

		Context mContext = null;

		/* Constructor for inner class. */
		AssessmentReceiver(Context context) {
			mContext = context;
		}

		/*
		 * On receipt of an Assessment broadcast, update the list view.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.vellevan.rdmscollect.ASMNT".equals(action)) {
				ViewTab.this.updateReportList();
			}
		}
	}

	@Override
	public void deleteDone() {
		if (SingletonReportHelper.isEmpty()) {
			tvNoItems.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onSendReport(String rptHdrGuid, String error) {
		// Keep the list at its current scroll position
		int curPos = lvReports.getFirstVisiblePosition();
		View v = lvReports.getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		lvReports.setSelectionFromTop(curPos, top);
		// Only an empty error string counts as success; a null error takes the failure branch.
		if ("".equals(error)) {
			// The "all sent" toast is shown only after the last unsent report has gone out.
			if (!ReportHelper.UnsentReports()) {
				ToastMaster.showLongToast(this, getString(R.string.label_send_all_ok));
			}

			Tracker tracker = EasyTracker.getTracker();
			tracker.sendEvent("ViewTab", "SendReport", "Success", 0L);
		} else {
			Tracker tracker = EasyTracker.getTracker();
			tracker.sendEvent("ViewTab", "SendReport", "Fail", 0L);
		}
	}

	@Override
	public void onPurgeSentDone() {
		if (SingletonReportHelper.isEmpty()) {
			tvNoItems.setVisibility(View.VISIBLE);
		} else {
			tvNoItems.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.overridePendingTransition(R.anim.left_slide_out,
				R.anim.right_slide_in);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}

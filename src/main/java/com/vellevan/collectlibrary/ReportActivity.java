/*
 * Runs the screen for filling in one assessment report. onCreate reads the launch extras (new,
 * edit, view or repeat) and asks ReportHelper to build or fetch the report. When the helper's
 * update callback fires, the activity keeps the ReportItem and shows its questions, filtered by
 * category, through DetailAdapter. Answers come from dialog fragments (onAnswer), the RX and MGRS
 * dialogs, or child activities; onActivityResult routes each result to a remembered row and into
 * setAnswer, which validates, autosaves and redraws. Three dirty flags decide which save, send and
 * repeat buttons are shown. A sliding drawer holds the ImageHelper-backed gallery, and a headless
 * location fragment with timed retries supplies the report location.
 */
package com.vellevan.collectlibrary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.zxing.client.android.RDMSCollectCaptureActivity;
import com.vellevan.collectlibrary.controls.MGRSDialog;
import com.vellevan.collectlibrary.controls.MySlider;
import com.vellevan.collectlibrary.controls.RxDialog;
import com.vellevan.collectlibrary.controls.answerdialogs.AnswerDialogFragment;
import com.vellevan.collectlibrary.controls.answerdialogs.ChoiceDialogFragment;
import com.vellevan.collectlibrary.controls.answerdialogs.DateDialogFragment;
import com.vellevan.collectlibrary.controls.answerdialogs.DateTimeDialogFragment;
import com.vellevan.collectlibrary.controls.answerdialogs.OnAnswerListener;
import com.vellevan.collectlibrary.controls.answerdialogs.TextAnswerDialogFragment;
import com.vellevan.collectlibrary.controls.answerdialogs.TimeDialogFragment;
import com.vellevan.collectlibrary.helpers.AppHelper;
import com.vellevan.collectlibrary.helpers.AssessmentHelper;
import com.vellevan.collectlibrary.helpers.AssessmentItem;
import com.vellevan.collectlibrary.helpers.DetailItem;
import com.vellevan.collectlibrary.helpers.DeviceHelper;
import com.vellevan.collectlibrary.helpers.FileUtils;
import com.vellevan.collectlibrary.helpers.ImageHelper;
import com.vellevan.collectlibrary.helpers.MGRSHelper;
import com.vellevan.collectlibrary.helpers.ProgramDBHelper;
import com.vellevan.collectlibrary.helpers.ReportHelper;
import com.vellevan.collectlibrary.helpers.ReportItem;
import com.vellevan.collectlibrary.helpers.ReportStatus;
import com.vellevan.collectlibrary.helpers.SingletonReportHelper;
import com.vellevan.collectlibrary.helpers.SoundHelper;
import com.vellevan.collectlibrary.helpers.ToastMaster;
import com.vellevan.collectlibrary.helpers.UserDBHelper;
import com.vellevan.collectlibrary.helpers.UserHelper;
import com.vellevan.rdmscollect.objects.AssessmentCopyOpMobileDTO;
import com.vellevan.rdmscollect.objects.AssessmentMobileDTO;
import com.vellevan.rdmscollect.storage.AssessmentCopyOpMobileDTOStorage;
import com.vellevan.rdmscollect.storage.AssessmentMobileDTOStorage;
import com.vellevan.rdmscollect.utils.QuestionType;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The activity is its own listener for drawer open and close, answer dialogs, its own gesture
 * detector, ImageHelper picture callbacks and the location fragment, so all of those callbacks
 * land on methods of this class.
 */
public class ReportActivity extends ActionBarActivity implements MySlider.OnDrawerOpenListener,
        MySlider.OnDrawerCloseListener, OnAnswerListener, GestureDetector.OnGestureListener,
        ImageHelper.OnPictureTakenListener, LocationManagerListener {
	/**
	 * Fed from onTouchEvent with this activity as the listener, so a horizontal fling anywhere
	 * outside the question list reaches onFling below and changes the category.
	 */
	private GestureDetector swipeDetector;

	/**
	 * Message codes read by messageHandler: START seeds lastMessage with progress 0 and the
	 * loading text, UPDATE replaces it with the message's WorkerArgs, FINISH clears it.
	 */
	protected static final int START = 0;
	protected static final int UPDATE = 1;
	protected static final int FINISH = 2;

	/**
	 * Request codes for startActivityForResult that onActivityResult matches by name; the map,
	 * identify, barcode and GPS-question screens use the literal codes 1 to 5 and 786 instead.
	 */
	private static final int REQ_CODE_VIDEO = 227;
	private static final int REQ_CODE_ADD_FILE = 192;
	private static final int REQ_CODE_WATCH_VIDEO = 228;
	private static final int REQ_CODE_GALERY_IMAGE = 225;
	private static final int REQ_CODE_AUDIO = 226;

	/**
	 * The only action CEEMessageReceiver accepts; the error text travels in Intent.EXTRA_TEXT and
	 * is shown by showCEEErrorDialog.
	 */
	private static final String ERROR_BROADCAST = "com.vellevan.rdmscollect.ERROR";

	/**
	 * Default-preferences key that onCreate sets to false and onDestroy sets back to true, so
	 * finding false at start means the last instance never reached onDestroy.
	 */
	static final String KEY_SHUTDOWN_CORRECTLY = "shut_down_correctly";

	/**
	 * Ids for the managed dialogs created in onCreateDialog; removeDialog with the same id
	 * discards the cached instance so the next showDialog builds a fresh one.
	 */
	private static final int MGRS_DIALOG_ID = 241;
	private static final int RX_DIALOG_ID = 240;

	/**
	 * Index into categoryList of the category on screen, or -1 for all questions; nextCategory,
	 * previousCategory and the home dialog move it, and updateDetailList turns it into a category
	 * id.
	 */
	private int currentCategory;
	private static final long MINUTE = 60000L;
	/**
	 * Retries are spaced 2 * 60000 = 120000 ms apart, and savePossibleLocation stops scheduling
	 * them once locationTryCounter reaches maxLocationTries.
	 */
	private static final long retryInterval = 2 * MINUTE;
	private static final int maxLocationTries = 5;
	/**
	 * A fling must travel more than 200 pixels and move faster than 150 pixels per second
	 * horizontally before it counts as a category swipe.
	 */
	private static final int SWIPE_THRESHOLD = 200;
	private static final int SWIPE_VELOCITY_THRESHOLD = 150;

	/**
	 * Starts at -1 so that the first savePossibleLocation call raises it to 0; onLocationChanged
	 * raises it too whenever it keeps a more accurate fix.
	 */
	private int locationTryCounter = -1;
	/**
	 * Adapter positions remembered when a scanner, map, RX or MGRS input is opened, so the
	 * returned value can be looked up again with getDetailItemAtRow and written to the same
	 * question.
	 */
	private int barcodeRow, polygonRow, rxRow, mgrsRow;
	/**
	 * deletedImagePos is -1 when a new gallery image should be appended; any other value is the
	 * gallery index that the incoming image replaces.
	 */
	private int imageRow, deletedImagePos;
	private int audioRow;
	private int videoRow;
	/**
	 * One of the INTENT_* request codes from the launch extras; it selects Build or Get in
	 * onCreate, whether a location is fetched automatically, and how a saved report is registered.
	 */
	private int reqCode;

	/**
	 * True when the pending camera or gallery image answers a question at imageRow, false when it
	 * belongs to the report's image gallery.
	 */
	private boolean isImageInDetail;
	private boolean isCheckedOut = false;
	/**
	 * Set in the report-update callback when at least one copy operation exists for this
	 * assessment; updateButtonVisibility shows the repeat button only when it is true.
	 */
	private boolean repeatable;
	/**
	 * Set by saveReport and read by the save callback, which then disposes the current report and
	 * launches a new ReportActivity for the copy.
	 */
	private boolean repeatAfterSave = false;
	/**
	 * Unsaved-change flags for the report header, the question answers and the gallery images;
	 * onDrawerClosed and onKeyDown combine all three.
	 */
	private boolean headerDirty;
	private boolean detailDirty;
	private boolean imagesDirty;
	private boolean shutdownCorrectly = true;

	/**
	 * Coordinates held until they can be applied: both stay at LOC_UNKNOWN until a fix or a map
	 * pick arrives, and updateReport copies them into a new or repeated report that lacks a valid
	 * location.
	 */
	private double lastLat;
	private double lastLon;

	/**
	 * The most accurate fix seen so far, where a smaller Location accuracy value is better;
	 * saveReport applies it when the report still has no valid location.
	 */
	private Location possibleLocation;

	/**
	 * MGRS text matching the last applied coordinates, passed to setLocation together with them.
	 */
	private String lastMgrs;
	/**
	 * File name reserved from ImageHelper for the sketch being drawn; cleared once a new gallery
	 * sketch comes back.
	 */
	private String newSketch;
	/**
	 * Each dialog is kept in a field so that showing a replacement first dismisses the old one,
	 * and cleanup can dismiss whatever is still open.
	 */
	private AlertDialog rulesDialog;
	private AlertDialog cancelDialog;
	private AlertDialog checkoutDialog;
	private AlertDialog errorDialog;
	private AlertDialog noteDialog;
	private AlertDialog gpsDialog;
	private AlertDialog imageOptionsDialog;
	private AlertDialog homeDialog;
	private AlertDialog signatureDialog;
	private AlertDialog imageDialog;
	private AlertDialog imageMenuDialog;
	private AlertDialog audioMenuDialog;
	private AlertDialog videoMenuDialog;
	private AlertDialog fileMenuDialog;
	private AlertDialog ceeDialog;
	private AlertDialog repeatDialog;
	private MGRSDialog mgrsDlg;


	/**
	 * Category ids of the report, loaded once in updateReport; while it is null, updateReport
	 * treats the next call as the first one and initialises the dirty flags and ImageHelper.
	 */
	private ArrayList<Integer> categoryList;

	private RxDialog rxDlg;

	private ImageHelper imgHelper;

	private DetailAdapter m_detailAdapter;
	private ImageAdapter imgAdapter;

	/**
	 * Builds a new report or fetches a stored one and reports back through OnReportUpdateListener;
	 * cleanup and the repeat path detach the listener and drop it.
	 */
	private ReportHelper reportHelper;
	private ReportItem reportItem;
	/**
	 * Created inside runnables posted to messageHandler and dismissed by the save callback or
	 * cleanup.
	 */
	public ProgressDialog saveProgressDialog;

	public ProgressDialog sendProgressDialog;

	public ProgressDialog buildProgressDialog;

	/**
	 * Both end up referring to R.id.detaillist: listView gets the swipe listener, and lvDetails is
	 * looked up again on every updateDetailList.
	 */
	private ListView lvDetails, listView;

	private MySlider m_slidingDrawer;

	//sliding drawer
	private Button plusButton;
	private Button saveButton;
	private Button sendButton;
	private Button repeatButton;
	private Button gpsButton;
	private Button doneButton;
	private Button imagesTitle;

	private TextView noImagesText;
	private GridView imageGallery;

	private ImageButton imagesButton;
	private ImageButton slideHandleButton;

	/**
	 * True between onResume and onPause; onLowMemory autosaves silently when false and asks the
	 * user first when true.
	 */
	private boolean isRunning;

	/**
	 * Target of the running camera capture as returned by ImageHelper.takePicture;
	 * onActivityResult reads its path and sets it back to null once the image is stored.
	 */
	private Uri imgUri;

	/**
	 * Static so it survives this activity: the save callback sets it to the saved report only when
	 * sending was requested and sets it to null otherwise.
	 */
	public static ReportItem currentReport = null;

	/**
	 * Registered in onCreate for ERROR_BROADCAST and unregistered in cleanup.
	 */
	private CEEMessageReceiver ceeListener;

	private SparseArray<File> externalFiles;

	/**
	 * Static handler shared by all instances: it tracks progress messages in lastMessage, and the
	 * activity also posts runnables to it to show progress and error dialogs.
	 */
	private static Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only UPDATE messages need obj; START builds its own WorkerArgs and FINISH discards
			// it.
			ReportActivity.WorkerArgs msgObj = (ReportActivity.WorkerArgs)msg.obj;
			switch (msg.what) {
				case START:
					lastMessage = new ReportActivity.WorkerArgs();
					lastMessage.progress = 0;
					Context ctx = CollectApp.getCollectContext();
					lastMessage.message = ctx.getString(R.string.progress_loading);
					break;
				case UPDATE:
					lastMessage = msgObj;
					break;
				case FINISH:
					lastMessage = null;
					break;
				default:
					break;
			}

		}
	}; 

	/**
	 * Has no effect before reportItem is set, which also keeps the onCreate calls away from views
	 * that are not yet looked up; only this flag is passed on to decide the save button.
	 */
	private void setDetailDirty(boolean newVal) {
		if (null != reportItem) {
			detailDirty = newVal;
			updateButtonVisibility(detailDirty);
		}
	}

	/**
	 * Shows the grid when ImageHelper holds at least one image and the empty-gallery text
	 * otherwise.
	 */
	private void updateGalleryVisibility() {
		if (!m_slidingDrawer.isOpened()) {
			noImagesText.setVisibility(View.GONE);
			imageGallery.setVisibility(View.GONE);
		}

		if (null != imgHelper && null != imgHelper.getImages() && !imgHelper.getImages().isEmpty()) {
			imageGallery.setVisibility(View.VISIBLE);
			noImagesText.setVisibility(View.GONE);
		} else {
			noImagesText.setVisibility(View.VISIBLE);
			imageGallery.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns early while the drawer is open, because onDrawerOpened hides these buttons and
	 * onDrawerClosed recomputes them; a read-only report hides all three.
	 */
	private void updateButtonVisibility(boolean needsSave) {
		if (m_slidingDrawer.isOpened()) return;
		boolean hideAllButtons = reportItem.isReadOnlyReport();
		// Save needs unsaved work, send needs a complete report, and repeat also needs at least
		// one copy operation (repeatable).
		if (needsSave && !hideAllButtons) {
			saveButton.setVisibility(View.VISIBLE);
		} else {
			saveButton.setVisibility(View.GONE);
		}

		if (!hideAllButtons && reportItem != null && reportItem.isReportComplete()) {
			sendButton.setVisibility(View.VISIBLE);
		} else {
			sendButton.setVisibility(View.GONE);
		}

		if (!hideAllButtons && repeatable) {
			if (reportItem.isReportComplete()) {
				repeatButton.setVisibility(View.VISIBLE);
			} else {
				repeatButton.setVisibility(View.GONE);
			}
		} else {
			repeatButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Like setDetailDirty, ignored until reportItem exists; header changes come from the location,
	 * subject, location type and operating area.
	 */
	private void setHeaderDirty(boolean newVal) {
		if (reportItem != null) {
			headerDirty = newVal;
			updateButtonVisibility(headerDirty);
		}
	}

	/**
	 * Unlike the other two setters, the flag is stored even before reportItem exists; only the UI
	 * refresh waits for the report.
	 */
	private void setImagesDirty(boolean newVal) {
		imagesDirty = newVal;
		if (null != reportItem) {
			updateButtonVisibility(imagesDirty);
			updateGalleryVisibility();
		}
	}

    /**
     * Headless LocationAwareFragment that supplies fixes; setupLocationManager finds or adds it.
     */
    private LocationAwareFragment locationManager;

	/**
	 * Request codes carried in INTENT_EXTRA_REQ_CODE; the repeat path of saveReport launches a new
	 * instance with INTENT_REPEAT_ASMNT.
	 */
	public static final int INTENT_NEW_ASMNT = 1;
	protected static final int INTENT_EDIT_ASMNT = 2;
	protected static final int INTENT_VIEW_ASMNT = 3;
	protected static final int INTENT_REPEAT_ASMNT = 4;

	/**
	 * Extra keys shared by the launching intent, saved instance state, the repeat launch and the
	 * map and identify screens.
	 */
	public static final String INTENT_EXTRA_REQ_CODE = "request_code";
	public static final String INTENT_EXTRA_KEY = "key";
	public static final String INTENT_EXTRA_RPT_GUID = "rpt_guid";
	public static final String INTENT_EXTRA_PROG_ID = "program_id";
	public static final String INTENT_EXTRA_SECTOR_ID = "sector_id";
	public static final String INTENT_EXTRA_ASMNT_ID = "assessment_id";
	public static final String INTENT_EXTRA_VALUE = "value";
	public static final String INTENT_EXTRA_REPEAT_GUID = "repeat_guid";
	public static final String INTENT_EXTRA_REPEAT_DTO = "repeat_dto";
	public static final String INTENT_EXTRA_REPEAT_ASMNTID = "repeat_aid";
	public static final String INTENT_EXTRA_SEND_AFTER_SAVE = "sendAfterSave";
	public static final String INTENT_EXTRA_IS_CHECKEDOUT = "isCheckedout";
	public static final String INTENT_EXTRA_LIST_INDEX = "list_index";
	public static final String INTENT_EXTRA_PARENT_GUID = "parent_guid";
	public static final String INTENT_EXTRA_DETAIL_ID = "detail_id";
	public static final String TITLE = "Title";
	/**
	 * Position of the report in the caller's list, passed to checkoutReport.
	 */
	private int listIndex = -1;

	/**
	 * Sentinel for "no coordinate yet", outside the valid range of latitude and longitude; it is
	 * compared against primitive doubles, so Java unboxes it and compares by value.
	 */
	private static final Double LOC_UNKNOWN = -9999.0;

	private void setupLocationManager(boolean startImmediately) {
        // Looks the fragment up by tag first, so a recreated activity reuses the one the fragment
        // manager restored instead of adding a second; a new one gets startImmediately in its
        // arguments.
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("com.vellevan.rdmscollect.TAG_LOCATION_AWARE_FRAGMENT");
        if (fragment == null) {
            fragment = new LocationAwareFragment();
            Bundle args = new Bundle();
            args.putBoolean("com.vellevan.rdmscollect.KEY_UPDATES_REQUESTED", startImmediately);
            fragment.setArguments(args);
            FragmentTransaction trans = fragmentManager.beginTransaction();
            trans.add(fragment, "com.vellevan.rdmscollect.TAG_LOCATION_AWARE_FRAGMENT");
            trans.commit();
        }
        // Assigned in both cases; a freshly added fragment object is usable as a reference even
        // though the transaction commits later.
        locationManager = (LocationAwareFragment) fragment;        
	}

	public void locationManagerDisconnected() {

	}

	public void locationManagerConnectionFailed() {

	}

	/**
	 * While hasLocation is false, the fix with the smallest accuracy value is kept; hasLocation is
	 * true before the report loads, so an early fix only stops updates.
	 */
	public void onLocationChanged(Location location) {
		if (this.hasLocation()) {
			locationManager.stopUpdates();
		} else {
			// Shares locationTryCounter with savePossibleLocation; once it passes
			// maxLocationTries, updates stop, though this fix is still compared below.
			if (locationTryCounter > maxLocationTries) {
				locationManager.stopUpdates();
			}
			if (possibleLocation != null) {
				// The counter grows only when a better fix replaces the stored one; for example,
				// accuracies of 30 then 12 meters keep the 12-meter fix and add one.
				if (location.getAccuracy() < possibleLocation.getAccuracy()) {
					possibleLocation = location;
					locationTryCounter = locationTryCounter + 1;
				}
			} else {
				possibleLocation = location;
			}
		}
	}
	
	/**
	 * For an editable report, opens the gallery image choices with row -1 and isDetail false,
	 * which offers camera, gallery and sketch and makes a new image be appended rather than
	 * replace one.
	 */
	public void myPlusClickHandler(View view) {
		if (reportItem != null) {
			if (reportItem.isReadOnlyReport()) {
				promptForCheckout();
			}
			else { 
				showImageOptions(-1, false, true, R.string.title_new_image);
			}
		}
	}

	public void myDoneClickHandler(View view) {
		// The drawer's close animation ends in onDrawerClosed, which restores the toolbar.
		m_slidingDrawer.animateClose();
	}

	/**
	 * Restores the collapsed toolbar, recomputes the action buttons from all three dirty flags,
	 * and shrinks the drawer back to the toolbar height dimension.
	 */
	@Override
	public void onDrawerClosed() {
		gpsButton.setVisibility(View.VISIBLE);
		imagesButton.setVisibility(View.VISIBLE);
		doneButton.setVisibility(View.GONE);
		imagesTitle.setVisibility(View.GONE);
		noImagesText.setVisibility(View.GONE);
		imageGallery.setVisibility(View.GONE);

		updateButtonVisibility(headerDirty || detailDirty || imagesDirty);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) m_slidingDrawer.getLayoutParams();
		if (params != null) {
			params.height = getResources().getDimensionPixelSize(R.dimen.report_activity_toolbar_height);
			m_slidingDrawer.setLayoutParams(params);
		}
	}

	/**
	 * Hides the action buttons directly, because updateButtonVisibility does nothing while the
	 * drawer is open, and stretches the drawer to the parent's height for the gallery.
	 */
	@Override
	public void onDrawerOpened() {
		saveButton.setVisibility(View.GONE);
		sendButton.setVisibility(View.GONE);
		repeatButton.setVisibility(View.GONE);
		gpsButton.setVisibility(View.GONE);
		imagesButton.setVisibility(View.GONE);
		doneButton.setVisibility(View.VISIBLE);
		imagesTitle.setVisibility(View.VISIBLE);
		updateGalleryVisibility();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) m_slidingDrawer.getLayoutParams();
		if (params != null) {
			params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
			m_slidingDrawer.setLayoutParams(params);
		}
	}

	/**
	 * A dark theme gets white bars with black text, a light theme black bars with white text; the
	 * drawer background takes the text color and the empty-gallery text the bar color, so that
	 * text stays readable on it.
	 */
	private void updateThemeColors(boolean themeDark) {
		View catnavbar = findViewById(R.id.catnavbar);
		int catnavbarBackground = themeDark ? R.color.white : R.color.black;
		catnavbarBackground = getResources().getColor(catnavbarBackground);
		int contrastingTextColorResource = themeDark ? R.color.black : R.color.white;
		int contrastingTextColor = getResources().getColor(contrastingTextColorResource);

		catnavbar.setBackgroundColor(catnavbarBackground);
		Button homeButton = (Button) findViewById(R.id.homeBtn);
		homeButton.setTextColor(contrastingTextColor);

		int btn_translucent = themeDark ? R.drawable.btn_translucent_ivory : R.drawable.btn_translucent_gray;

		View saveSendbar = findViewById(R.id.saveSendBar);
		saveSendbar.setBackgroundColor(catnavbarBackground);

		saveButton.setBackgroundResource(btn_translucent);
		saveButton.setTextColor(contrastingTextColor);

		sendButton.setBackgroundResource(btn_translucent);
		sendButton.setTextColor(contrastingTextColor);

		repeatButton.setBackgroundResource(btn_translucent);
		repeatButton.setTextColor(contrastingTextColor);

		gpsButton.setBackgroundResource(btn_translucent);
		gpsButton.setTextColor(contrastingTextColor);

		imagesButton.setBackgroundResource(btn_translucent);

		doneButton.setBackgroundResource(btn_translucent);
		doneButton.setTextColor(contrastingTextColor);

		noImagesText.setTextColor(catnavbarBackground);
		imagesTitle.setTextColor(contrastingTextColor);

		View drawerContent = findViewById(R.id.contentLayout);
		drawerContent.setBackgroundColor(contrastingTextColor);

	}

	/**
	 * The shared theme is applied before super.onCreate and setContentView so the layout inflates
	 * with it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppHelper.applySharedTheme(this);
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Reads last run's flag and immediately commits false; commit writes synchronously, so a
		// crash before onDestroy leaves false behind for the next start.
		shutdownCorrectly = prefs.getBoolean(KEY_SHUTDOWN_CORRECTLY, true);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(KEY_SHUTDOWN_CORRECTLY, false);
		editor.commit();

		// After an unclean exit, the native Lisp system is initialised again from the raw
		// resources.
		if (!shutdownCorrectly) {
			this.reinitializeLisp();
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			isCheckedOut = extras.getBoolean(INTENT_EXTRA_IS_CHECKEDOUT, false);
			reqCode = extras.getInt(INTENT_EXTRA_REQ_CODE);
		}

		// Starts location updates at once, so a fix may already be at hand when the report
		// finishes loading.
		setupLocationManager(true);

		swipeDetector = new GestureDetector(this, this);
		
		boolean themeDark = AppHelper.isDarkTheme();

		// Must come before the findViewById calls below and before updateThemeColors, which styles
		// the views found here.
		setContentView(R.layout.report_activity_layout);

		saveButton = (Button) findViewById(R.id.saveButton);
		sendButton = (Button) findViewById(R.id.sendButton);
		repeatButton = (Button) findViewById(R.id.repeatButton);
		gpsButton = (Button) findViewById(R.id.setGpsButton);
		doneButton = (Button) findViewById(R.id.doneButton);
		imagesButton = (ImageButton) findViewById(R.id.imagesButton);
		plusButton = (Button) findViewById(R.id.plusButton);
		imagesTitle = (Button) findViewById(R.id.galleryTitle);
		noImagesText = (TextView) findViewById(R.id.noImagesText);
		imageGallery = (GridView) findViewById(R.id.picGallery);

		updateThemeColors(themeDark);

		// Resets the static hand-over state that a previous send-after-save may have left behind.
		ViewTab.saveAndSend = false;
		ReportActivity.currentReport = null;
		deletedImagePos = -1;

		listView = (ListView) findViewById(R.id.detaillist);

		Bundle exts = (getIntent() != null) ? getIntent().getExtras() : null;
		String titleString = null;

		if ((exts != null) && exts.containsKey(TITLE)) {
			titleString = exts.getString(TITLE);
		} else {
			titleString = (String) getTitle();
		}

		ActionBar ab = getSupportActionBar();
		ab.setTitle(titleString);

		// Unregistered in cleanup; CEEMessageReceiver keeps this activity as its context for the
		// error dialog.
		ceeListener = new CEEMessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ERROR_BROADCAST);
		this.registerReceiver(ceeListener, filter);

		// The build progress dialog is created via messageHandler and later dismissed either by an
		// error result in the update listener or at the end of updateReport.
		messageHandler.post(new Runnable() {
			@Override
			public void run() {
				buildProgressDialog = new ProgressDialog(ReportActivity.this);
				Context ctx = CollectApp.getCollectContext();
				buildProgressDialog.setMessage(ctx.getString(R.string.progress_build_questlist));
				buildProgressDialog.setIndeterminate(true);
				buildProgressDialog.setCancelable(false);
				buildProgressDialog.show();
			}
		});

		// Fields are reset before the report request starts, so the update callback always begins
		// from an empty category list and unknown location.
		reportHelper = new ReportHelper();
		m_detailAdapter = null;
		categoryList = null;
		currentCategory = -1;
		barcodeRow = -1;
		polygonRow = -1;
		rxRow = -1;
		lastLat = LOC_UNKNOWN;
		lastLon = LOC_UNKNOWN;
		lastMgrs = "";
		setDetailDirty(false);
		setHeaderDirty(false);
		setImagesDirty(false);
		newSketch = "";

		// Called when the helper finishes building or fetching; an empty string means success,
		// while null or any text is shown as a rules error and stops further setup.
		reportHelper.setOnReportUpdateListener(new ReportHelper.OnReportUpdateListener() {
			public void onReportUpdate(String result) {
				Bundle extras = null;

				if (null == result || !result.isEmpty()) {
					if (null != buildProgressDialog) {
						buildProgressDialog.dismiss();
						buildProgressDialog = null;
					}
					AlertDialog.Builder bld = new AlertDialog.Builder(ReportActivity.this);
					Resources res = CollectApp.getCollectResources();
					bld.setMessage(result);
					bld.setTitle("Assessment Rules Error!");
					bld.setNeutralButton(res.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							rulesDialog.dismiss();
							rulesDialog = null;
						}
					});
					// Any earlier rules dialog is dismissed before the new one is stored, so only
					// one stays referenced.
					if (null != rulesDialog) {
						rulesDialog.dismiss();
						rulesDialog = null;
					}
					rulesDialog = bld.show();
					return;
				}

				// Copy operations for the report's assessment decide repeatable; with no program
				// database the flag keeps its previous value.
				reportItem = reportHelper.getCurrentReport();
				if (reportItem != null) {
					int myAssessmentId = reportItem.getAsmntId();
					ProgramDBHelper db = UserHelper.getProgramDB(reportItem.getProgId());
					if (db != null) {
						List<AssessmentCopyOpMobileDTO> repeatDto = AssessmentCopyOpMobileDTOStorage.getCopyObjects(db, myAssessmentId);
						if (repeatDto != null && repeatDto.size() > 0) {
							repeatable = true;
						} else {
							repeatable = false;
						}
					}
				}

				if (getIntent() != null) {
					extras = getIntent().getExtras();
				}

				// Edited and viewed reports start thumbnail downloads, while a new report marks
				// its details dirty if it already carries changes.
				if (null != extras) {
					if ((reqCode == INTENT_EDIT_ASMNT) || (reqCode == INTENT_VIEW_ASMNT)) {
						if (reportHelper != null) {
							reportHelper.downloadReportThubnails();
						}
					} else if (reqCode == INTENT_NEW_ASMNT && reportItem != null) {
						setDetailDirty(reportItem.isReportDirty());
					}
				}

				// updateReport touches views, so it is posted to the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						updateReport(true);
					}});
			}
		});


		ReportActivity.lastMessage = null;
		boolean missingReport = false;
		// When saved state carries a program id, the report is rebuilt from the stored ids, key,
		// value and repeat data regardless of the original request code.
		if (savedInstanceState != null && savedInstanceState.containsKey(INTENT_EXTRA_PROG_ID)) {
			int progId = savedInstanceState.getInt(INTENT_EXTRA_PROG_ID);
			int sectId = savedInstanceState.getInt(INTENT_EXTRA_SECTOR_ID);
			int asmntId = savedInstanceState.getInt(INTENT_EXTRA_ASMNT_ID);
			String keyValue = savedInstanceState.getString(INTENT_EXTRA_VALUE);
			int key = savedInstanceState.getInt(INTENT_EXTRA_KEY);
			listIndex = savedInstanceState.getInt(INTENT_EXTRA_LIST_INDEX);

			String repeatReportGuid = savedInstanceState.getString(INTENT_EXTRA_REPEAT_GUID);
			String repeatName = savedInstanceState.getString(INTENT_EXTRA_REPEAT_DTO);
			int repeatAsmntId = savedInstanceState.getInt(INTENT_EXTRA_REPEAT_ASMNTID);

			reportHelper.Build(progId, sectId, asmntId, keyValue, key, repeatReportGuid, repeatName, repeatAsmntId);
		} else {
			int key = extras.getInt(INTENT_EXTRA_KEY);
			int progId = extras.getInt(INTENT_EXTRA_PROG_ID);
			listIndex = extras.getInt(INTENT_EXTRA_LIST_INDEX);

			// New and repeated assessments are built from program, sector, assessment, key and
			// value; edit and view look up the stored report by header GUID and fetch it,
			// read-only only for view.
			if (reqCode == INTENT_NEW_ASMNT) {
				int sectId = extras.getInt(INTENT_EXTRA_SECTOR_ID);
				int asmntId = extras.getInt(INTENT_EXTRA_ASMNT_ID);
				String keyValue = extras.getString(INTENT_EXTRA_VALUE);
				key = extras.getInt(INTENT_EXTRA_KEY);

				String repeatReportGuid = extras.getString(INTENT_EXTRA_REPEAT_GUID);
				String repeatName = extras.getString(INTENT_EXTRA_REPEAT_DTO);
				int repeatAsmntId = extras.getInt(INTENT_EXTRA_REPEAT_ASMNTID);

				Tracker tracker = EasyTracker.getTracker();
				tracker.sendEvent("ReportActivity", "Open", "New", 0l);

				reportHelper.Build(progId, sectId, asmntId, keyValue, key, repeatReportGuid, repeatName, repeatAsmntId);
			} else if (reqCode == INTENT_EDIT_ASMNT) {
				String rptHdrGuid = extras.getString(INTENT_EXTRA_RPT_GUID);
				// The stored item supplies the assessment id for Get; without it the report cannot
				// be fetched and missingReport ends the activity.
				ReportItem dbItem = SingletonReportHelper.getReportItem(rptHdrGuid, false);
				if (dbItem != null) {
					int assessmentId = dbItem.getAsmntId();
					reportHelper.Get(progId, rptHdrGuid, key, false, assessmentId);
				} else {
					missingReport = true;
				}
			} else if (reqCode == INTENT_VIEW_ASMNT) {
				String rptHdrGuid = extras.getString(INTENT_EXTRA_RPT_GUID);
				ReportItem dbItem = SingletonReportHelper.getReportItem(rptHdrGuid, false);
				if (dbItem != null) {
					int assessmentId = dbItem.getAsmntId();
					reportHelper.Get(progId, rptHdrGuid, key, true, assessmentId);
				} else {
					missingReport = true;
				}
			} else if (reqCode == INTENT_REPEAT_ASMNT) {
				int sectId = extras.getInt(INTENT_EXTRA_SECTOR_ID);
				int asmntId = extras.getInt(INTENT_EXTRA_ASMNT_ID);
				String keyValue = extras.getString(INTENT_EXTRA_VALUE);
				key = extras.getInt(INTENT_EXTRA_KEY);

				String repeatReportGuid = extras.getString(INTENT_EXTRA_REPEAT_GUID);
				String repeatName = extras.getString(INTENT_EXTRA_REPEAT_DTO);
				int repeatAsmntId = extras.getInt(INTENT_EXTRA_REPEAT_ASMNTID);

				Tracker tracker = EasyTracker.getTracker();
				tracker.sendEvent("ReportActivity", "Open", "Repeat", 0l);

				reportHelper.Build(progId, sectId, asmntId, keyValue, key, repeatReportGuid, repeatName, repeatAsmntId);
			}
		}

		// Shows the error with finishOnClick true, so confirming it closes the activity, and skips
		// the drawer and button setup below.
		if (missingReport) {
			displayErrorMessage("Could not retrieve assessment.", true);
		} else {
			m_slidingDrawer = (MySlider) findViewById(R.id.mySlidingDrawer);
			m_slidingDrawer.setOnDrawerOpenListener(this);
			m_slidingDrawer.setOnDrawerCloseListener(this);
			// Kept locked; mySDClickHandler opens it programmatically with animateOpen.
			m_slidingDrawer.lock();
			if (saveButton != null) {
				saveButton.setVisibility(View.GONE);

				// On screens smaller than xlarge the left icon is drawn at half its intrinsic
				// size, so a 64 by 64 icon takes 32 by 32; setCompoundDrawables keeps these
				// bounds, where the WithIntrinsicBounds variant would reset them.
				if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
					Drawable[] drawables = saveButton.getCompoundDrawables();
					if (drawables != null) {
						Drawable d = drawables[0];
						if (d != null) {
							d.setBounds(new Rect(0, 0, (int) (d.getIntrinsicWidth() * 0.5), (int) (d.getIntrinsicHeight() * 0.5)));
							saveButton.setCompoundDrawables(d, null, null, null);
						}
					}
				}
			}
			if (sendButton != null) {
				sendButton.setVisibility(View.GONE);

				if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
					Drawable[] drawables = sendButton.getCompoundDrawables();
					if (drawables != null) {
						Drawable d = drawables[0];
						if (d != null) {
							d.setBounds(new Rect(0, 0, (int) (d.getIntrinsicWidth() * 0.5), (int) (d.getIntrinsicHeight() * 0.5)));
							sendButton.setCompoundDrawables(d, null, null, null);

						}
					}
				}
			}
			if (repeatButton != null) {
				repeatButton.setVisibility(View.GONE);

				if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
					Drawable[] drawables = repeatButton.getCompoundDrawables();
					if (drawables != null) {
						Drawable d = drawables[0];
						if (d != null) {
							d.setBounds(new Rect(0, 0, (int) (d.getIntrinsicWidth() * 0.5), (int) (d.getIntrinsicHeight() * 0.5)));
							repeatButton.setCompoundDrawables(d, null, null, null);

						}
					}
				}
			}

			externalFiles = new SparseArray<File>(4);

			// Swipes on the question list itself go through OnSwipeTouchListener: right moves to
			// the next category, left to the previous one.
			listView.setOnTouchListener(new OnSwipeTouchListener() {
				public void onSwipeRight() {
					nextCategory();
				}
				public void onSwipeLeft() {
					previousCategory();
				}
			});
		}
	}

    /**
     * Delegates to ReportItem.autoSave when a report is loaded; called before state saving, on low
     * memory and before launching the camera.
     */
    private void autoSave() {
    	if (reportItem != null) {
    		reportItem.autoSave();
    	}
    }
    
    /**
     * Only autosaves; no keys are written to outState here.
     */
    protected void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState(outState);
		autoSave();
	}

	
	/**
	 * Last progress state recorded by messageHandler; cleared in onCreate and cleanup.
	 */
	private static WorkerArgs lastMessage;

	static {
		// Loaded once when the class is initialised, in this order, before
		// NativeInitializeLispSystem can be called.
		System.loadLibrary("gnustl_shared");
		System.loadLibrary("ceelib");
	}


	/**
	 * Cycles forward through all-questions and each category; with three categories the index goes
	 * -1, 0, 1, 2, then back to -1.
	 */
	public void nextCategory() {
		if (currentCategory == -1) {
			currentCategory = 0;
		} else if (currentCategory == (categoryList.size() - 1) ||
				currentCategory > categoryList.size()) {
			currentCategory = -1;
		} else {
			currentCategory = currentCategory + 1;
		}
		updateDetailList(false, true);
	}

	/**
	 * Cycles backward; with three categories the index goes -1, 2, 1, 0, then back to -1.
	 */
	public void previousCategory() {
		if (categoryList != null) {

			if (currentCategory == -1) {
				currentCategory = categoryList.size()-1;
			} else if (currentCategory == 0 || currentCategory > categoryList.size()) {
				currentCategory = -1;
			} else {
				currentCategory = currentCategory - 1;
			}

			updateDetailList(false, true);
		}
	}

	public void onLowMemory() {
		super.onLowMemory();
		// Posted to messageHandler; a visible activity asks before autosaving, a paused one
		// autosaves directly.
		messageHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!isRunning) {
					autoSave();
				} else {
					AlertDialog.Builder bld = new AlertDialog.Builder(ReportActivity.this);
					Resources res = CollectApp.getCollectResources();
					bld.setMessage(res.getString(R.string.error_low_memory));
					bld.setCancelable(false);
					bld.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							autoSave();
						}
					});
					bld.show();
				}
			}
		});
	}

	/**
	 * Detaches the callbacks of the gallery thumbnails so the drawables no longer point at their
	 * views.
	 */
	private void recycleGalleryImages() {
		if (imageGallery != null) {
			int count = imageGallery.getChildCount();
			for (int idx = 0; idx < count; ++idx) {
				ImageView v = (ImageView) imageGallery.getChildAt(idx);
				if (v != null) {
					BitmapDrawable bmd = (BitmapDrawable)v.getDrawable();
					if (null != bmd) {
						bmd.setCallback(null);
					}
				}
			}
		}
	}
	
	/**
	 * Builds the RX or MGRS dialog for the row remembered in rxRow or mgrsRow, preloaded with its
	 * current answer; any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog rxDlg = null;

		if (id == RX_DIALOG_ID) {
			this.rxDlg = new RxDialog(ReportActivity.this, 
				new RxDialog.OnAnswerEventListener() {
					public void answerEvent(String answer) {
						String answerRet = "";
						if (answer != null) {
							answerRet = setAnswer(getDetailItemAtRow(rxRow),answer);
						}
						// An empty result from setAnswer means the answer was accepted, so the
						// dialog is removed and rebuilt next time; otherwise it stays open behind
						// the error message.
						if ("".equals(answerRet)) {
							removeDialog(RX_DIALOG_ID);
							ReportActivity.this.rxDlg = null;
						} else {
							displayErrorMessage(answerRet, false);
						}
					}
				});
			DetailItem di = getDetailItemAtRow(rxRow);
			if (di.getAnswerText(true) != null && !di.getAnswerText(true).isEmpty()) {
				this.rxDlg.setAnswer(di.getAnswerText(true));
			}
			rxDlg = this.rxDlg;
		} else if (id == MGRS_DIALOG_ID) {
			mgrsDlg = new MGRSDialog(ReportActivity.this, new MGRSDialog.OnMGRSEventListener() {
				public void answerEvent(String answer) {
					String answerRet = "";
					if (answer != null) {
						answerRet = setAnswer(getDetailItemAtRow(mgrsRow),answer);
					}

					if ("".equals(answerRet)) {
						removeDialog(MGRS_DIALOG_ID);
						mgrsDlg = null;
					} else {
						displayErrorMessage(answerRet, false);
					}
				}
			});

			DetailItem di = getDetailItemAtRow(mgrsRow);
			if (di != null && di.getAnswerText(true) != null && !di.getAnswerText(true).isEmpty()) {
				mgrsDlg.setMGRS(di.getAnswerText(true));
			}
			rxDlg = mgrsDlg;
		} 

		return rxDlg;
	}
	
	/**
	 * Recursively clears background callbacks and removes children; AdapterView subclasses throw
	 * UnsupportedOperationException from removeAllViews, which is caught so those children stay
	 * attached.
	 */
	private static void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			try {
				((ViewGroup) view).removeAllViews();
			} catch (UnsupportedOperationException e) {}
		}
	}


	/**
	 * Time of the last accepted answer click, used to ignore clicks that come within 1000 ms of
	 * it.
	 */
	private long mLastClickTime = 0;

	/**
	 * Tells CollectApp the activity is not in front and lets onLowMemory autosave without asking.
	 */
	protected void onPause() {
		super.onPause();
		isRunning = false;
		CollectApp.activityPaused();
	}
	
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}
	
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	protected void onResume() {
		super.onResume();
		ViewTab.saveAndSend = false;
		isRunning = true;
		CollectApp.activityResumed();
	}

	/**
	 * Dismisses every dialog, detaches listeners, disposes the report and releases views and
	 * adapters so nothing keeps the destroyed activity reachable.
	 */
	public void cleanup() {
		if (null != buildProgressDialog) {
			buildProgressDialog.dismiss();
			buildProgressDialog = null;
		}
		if (null != sendProgressDialog) {
			sendProgressDialog.dismiss();
			sendProgressDialog = null;
		}
		if (null != saveProgressDialog) {
			saveProgressDialog.dismiss();
			saveProgressDialog = null;
		}
		if (null != rxDlg) {
			removeDialog(RX_DIALOG_ID);
			rxDlg = null;
		}
		if (null != mgrsDlg) {
			removeDialog(MGRS_DIALOG_ID);
			mgrsDlg = null;
		}
		if (null != rulesDialog) {
			rulesDialog.dismiss();
			rulesDialog = null;
		}
		if (null != cancelDialog) {
			cancelDialog.dismiss();
			cancelDialog = null;
		}
		if (null != checkoutDialog) {
			checkoutDialog.dismiss();
			checkoutDialog = null;
		}
		if (null != errorDialog) {
			errorDialog.dismiss();
			errorDialog = null;
		}
		if (null != noteDialog) {
			noteDialog.dismiss();
			noteDialog = null;
		}
		if (null != gpsDialog) {
			gpsDialog.dismiss();
			gpsDialog = null;
		}
		if (null != imageOptionsDialog) {
			imageOptionsDialog.dismiss();
			imageOptionsDialog = null;
		}
		if (null != homeDialog) {
			homeDialog.dismiss();
			homeDialog = null;
		}
		if (null != signatureDialog) {
			signatureDialog.dismiss();
			signatureDialog = null;
		}
		if (null != imageDialog) {
			imageDialog.dismiss();
			imageDialog = null;
		}
		if (null != imageMenuDialog) {
			imageMenuDialog.dismiss();
			imageMenuDialog = null;
		}
		if (null != ceeDialog) {
			ceeDialog.dismiss();
			ceeDialog = null;
		}
		if (null != repeatDialog) {
			repeatDialog.dismiss();
			repeatDialog = null;
		}
		// The listener is removed before the helper is dropped, so a late build result cannot call
		// back into this destroyed activity.
		if (null != reportHelper) {
			reportHelper.setOnReportUpdateListener(null);
			reportHelper = null;
		}
		if (null != reportItem) {
			reportItem.dispose();
		}
		if (imgHelper != null) {
			imgHelper.setOnPicTaken(null);
			imgHelper.GalleryList.clear();
			imgHelper.getImages().clear();
			imgHelper = null;
		}
		if (ceeListener != null) {
			this.unregisterReceiver(ceeListener);
			ceeListener.clearContext();
			ceeListener = null;
		}
		if (lvDetails != null) {
			lvDetails.setAdapter(null);
			lvDetails = null;
		}
		if (m_detailAdapter != null) {
			m_detailAdapter = null;
		}
		if (slideHandleButton != null) {
			slideHandleButton.setBackgroundDrawable(null);
			slideHandleButton = null;
		}
		if (m_slidingDrawer != null) {
			m_slidingDrawer.setOnDrawerCloseListener(null);
			m_slidingDrawer.setOnDrawerOpenListener(null);
			m_slidingDrawer = null;
		}
		if (null != categoryList) {
			categoryList.clear();
			categoryList = null;
		}
		if (null != imgAdapter) {
			imgAdapter = null;
		}
		if (null != imgUri) {
			imgUri = null;
		}
		if (null != listView) {
			listView = null;
		}

		recycleGalleryImages();
		
		View v = findViewById(android.R.id.content);
		unbindDrawables(v);

		// messageHandler is static and outlives the activity, so every pending runnable and
		// message is removed here.
		messageHandler.removeCallbacksAndMessages(null);
		lastMessage = null;
	}

	@Override
	public void onDestroy() {
		// Marks the shutdown as clean; the next onCreate then skips the native reinitialisation.
		super.onDestroy();
		cleanup();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(KEY_SHUTDOWN_CORRECTLY, true);
		editor.commit();
		shutdownCorrectly = true;
	}

	/**************************************
	 * Asks whether the assessment should really be discarded.
	 */
	public void promptForCancel() {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.label_cancel_asmnt_title));
		dlg.setMessage(getString(R.string.label_cancel_asmnt_message));
		dlg.setPositiveButton(getString(R.string.label_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The report handles the discard itself; the activity then closes with the
				// slide-out animation used for the other exits.
				reportItem.handleCancelAssessment();
				cancelDialog.dismiss();
				cancelDialog = null;
				finish();
				overridePendingTransition(R.anim.left_slide_out, R.anim.right_slide_in);

			}
		});
		dlg.setNegativeButton(getString(R.string.label_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cancelDialog.dismiss();
				cancelDialog = null;
			}
		});
		// A dialog still showing from an earlier prompt is dismissed before the new one is stored.
		if (null != cancelDialog) {
			cancelDialog.dismiss();
			cancelDialog = null;
		}
		cancelDialog = dlg.show();
	}


	/**************************************************
	 * Back key: asks before discarding unsaved changes of an editable
	 * assessment, otherwise simply leaves the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event counts, so a held key does not trigger the prompt repeatedly;
		// read-only reports and reports without unsaved changes close directly.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			boolean hasUnsavedWork = reportItem != null && !reportItem.isReadOnlyReport() && (detailDirty || headerDirty || imagesDirty);
			if (!hasUnsavedWork) {
				finish();
				overridePendingTransition(R.anim.left_slide_out, R.anim.right_slide_in);
			} else {
				promptForCancel();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * The first call, while categoryList is null, loads categories, dirty flags and ImageHelper;
	 * every call then rebinds the gallery, redraws the list, dismisses the build dialog and starts
	 * the location step.
	 */
	private void updateReport(boolean updateDetails) {
		if (null != reportItem) {
			try {
				if (null == categoryList) {
					categoryList = reportItem.getCategories();
					if (reportItem.isReportDirty()) {
						setDetailDirty(true);
					}
					if (reportItem.isHeaderDirty()) {
						setHeaderDirty(true);
					}
					if (imgHelper == null) {
						// ImageHelper receives the report header GUID and the report's image
						// files, and from then on owns the gallery list.
						imgHelper = new ImageHelper(
								reportItem.getRepHdrGuid(),
								reportItem.getImageFiles()
						);
					}
				}

				updateGalleryVisibility();
				imgAdapter = new ImageAdapter();
				imageGallery.setAdapter(imgAdapter);

				// A location obtained before the report loaded is copied into a new or repeated
				// report that does not yet have a valid one.
				if ((reqCode == INTENT_NEW_ASMNT || reqCode == INTENT_REPEAT_ASMNT)
						&& !reportItem.isLocationValid()
						&& lastLat != LOC_UNKNOWN && lastLon != LOC_UNKNOWN) {
					reportItem.setLocation(lastLat, lastLon, lastMgrs);
				}

				updateDetailList(updateDetails, false);
				if (reportItem.isReportDirty()) {
					setDetailDirty(true);
				}
				if (reportItem.isHeaderDirty()) {
					setHeaderDirty(true);
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (buildProgressDialog != null) {
				buildProgressDialog.dismiss();
				buildProgressDialog = null;
			}

			// Without a location, new and repeated reports start the automatic retry loop, while
			// edited or checked-out reports ask the user first.
			if (!this.hasLocation()) {
				if (reqCode == INTENT_NEW_ASMNT || reqCode == INTENT_REPEAT_ASMNT) {
					updateGps(true);
				} else if (reqCode == INTENT_EDIT_ASMNT || isCheckedOut) {
						showUpdateGpsConfirmDialog();
				}
			}
		}
	}

	/**
	 * Formats with US symbols so the decimal separator is always a dot; a default locale using a
	 * comma would make Double.parseDouble fail. Parsing the text back stores the values rounded to
	 * the numfmt_gps pattern.
	 */
	private void applyLocation(Location lastKnownLocation) {
		if (lastKnownLocation != null) {
			NumberFormat decFmt = new DecimalFormat(getString(R.string.numfmt_gps), new DecimalFormatSymbols(Locale.US));
			StringBuilder sb = new StringBuilder();
			String strLat = decFmt.format(lastKnownLocation.getLatitude());
			String strLon = decFmt.format(lastKnownLocation.getLongitude());
			lastMgrs = MGRSHelper.ConvertLatLonToMGRS(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());

			sb.append(strLat);
			sb.append(", ");
			sb.append(strLon);
			// With a report, the location goes straight into it and marks the header dirty; before
			// that, it waits in lastLat and lastLon for updateReport.
			if (reportItem != null) {
				reportItem.setLocation(Double.parseDouble(strLat), Double.parseDouble(strLon), lastMgrs);
				setHeaderDirty(true);
			} else {
				lastLat = Double.parseDouble(strLat);
				lastLon = Double.parseDouble(strLon);
			}
		}
	}

	/**
	 * True while no report is loaded, so location callbacks stop updates and retries end until a
	 * report exists.
	 */
	private boolean hasLocation() {
		return (reportItem == null || reportItem.isLocationValid());
	}

	/**
	 * A manual request applies the last known fix and returns true, or starts retries when none
	 * exists; an automatic request only records the fix as a candidate and schedules the next try.
	 */
	private boolean updateGps(boolean auto) {
		boolean bRet = false;

		Location lastKnownLocation = locationManager.getLocation();
		if (!auto) {
			if (null == lastKnownLocation) {
				if (!this.hasLocation()) {
					savePossibleLocation(null);
				}
			} else {
				applyLocation(lastKnownLocation);
				bRet = true;
			}
		} else {
			savePossibleLocation(lastKnownLocation);
		}
		return bRet;
	}

	/**
	 * Keeps the more accurate of the stored and new fix and schedules another attempt after
	 * retryInterval while the counter is below maxLocationTries. From -1, calls at counts 0 to 4
	 * schedule the five retries, and the call that reaches 5 schedules none.
	 */
	private void savePossibleLocation(Location loc) {
		float lastAccuracy = 0.0f;
		locationTryCounter = locationTryCounter + 1;

		if (possibleLocation != null) {
			lastAccuracy = possibleLocation.getAccuracy();
		}
		if (null != loc && (possibleLocation == null || loc.getAccuracy() < lastAccuracy)) {
			possibleLocation = loc;
		}

		if (locationTryCounter < maxLocationTries) {
			final Runnable runnable = new Runnable() {
				@Override
				public void run() {
					if (!hasLocation()) {
						updateGps(true);
					}
				}
			};

			// A new Handler on the calling thread's looper per call; each scheduled runnable
			// checks hasLocation again before trying.
			final Handler handler = new Handler();
			handler.postDelayed(runnable, retryInterval);
		}
	}

	/**
	 * Starts updates and answers the question at once from the last known fix, as "lat, lon" in
	 * the numfmt_gps format; it returns true whenever a fix existed, even if setAnswer reported an
	 * error.
	 */
	private boolean answerGpsQuestion(int questionRow) {
		boolean bRet = false;
		if (locationManager != null) {
			locationManager.startUpdates();
            Location lastKnownLocation = locationManager.getLocation();
            if (lastKnownLocation != null) {
                NumberFormat decFmt = new DecimalFormat(getString(R.string.numfmt_gps), new DecimalFormatSymbols(Locale.US));
                String strLat = decFmt.format(lastKnownLocation.getLatitude());
                String strLon = decFmt.format(lastKnownLocation.getLongitude());
                lastMgrs = MGRSHelper.ConvertCurrentLatLonToMGRS();
                final String answerRet = setAnswer(getDetailItemAtRow(questionRow), strLat + ", " + strLon);
                if (!"".equals(answerRet)) {
                    displayErrorMessage(answerRet, false);
                }
                bRet = true;
            }
		}
		return bRet;
	}

	/**
	 * Writes the last known fix into the image's EXIF GPS tags as degrees, minutes and seconds of
	 * the absolute value plus a hemisphere letter; latitude -33.5, for example, becomes the DMS
	 * text for 33.5 with reference "S".
	 */
	private boolean geoTagImage(Uri imageUri) {
		boolean bRet = false;
		if (imageUri == null) {
			bRet = false;
		} else {
			if (locationManager != null) {
				locationManager.startUpdates();
                Location lastKnownLocation = locationManager.getLocation();

				try {
					if (lastKnownLocation != null) {
						ExifInterface exifInterface = new ExifInterface(imgUri.getPath());			
						String strLat = MGRSHelper.convertDegreeToDMS(Math.abs(lastKnownLocation.getLatitude()));
						String strLatRef = lastKnownLocation.getLatitude() < 0? "S":"N";
						String strLon = MGRSHelper.convertDegreeToDMS(Math.abs(lastKnownLocation.getLongitude()));
						String strLonRef = lastKnownLocation.getLongitude()<0?"W":"E";

						exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE, strLat);
						exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, strLatRef);
						exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, strLon);
						exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, strLonRef);

						exifInterface.saveAttributes();

						bRet = true;
					}
				} catch (IOException e) {
					e.printStackTrace();
					bRet = true;
				}
			}
		}
		return bRet;
	}

	/**
	 * Rebuilds the adapter when business rules ask for it (updateAnswers) or when the header or
	 * category changed; otherwise it reuses the adapter and restores the scroll position.
	 */
	private void updateDetailList(boolean updateAnswers, boolean categoryChanged) {
		if (null == reportItem) return;
		try {
			String catName = getString(R.string.label_all_questions);
			ActionBar ab = getSupportActionBar();
			String titleString = reportItem.getAssessmentName();
			ab.setTitle(titleString);

			lvDetails = (ListView) findViewById(R.id.detaillist);

            // Business rules run only when answers changed; their result says whether the set of
            // visible questions changed.
            boolean needsNewList;
            if (updateAnswers) {
                needsNewList = reportItem.applyBusinessRules();
            } else {
                needsNewList = headerDirty || categoryChanged;
            }
            // catId -1 asks getVisibleDetails for the questions of all categories; otherwise the
            // category id comes from categoryList.
            int catId = -1;
            if (currentCategory != -1) {
                catId = categoryList.get(currentCategory);
                catName = reportItem.getCategoryName(catId);
            } 
			if ((needsNewList) || (null == m_detailAdapter)) {
	            ArrayList<DetailItem> visibleItems = reportItem.getVisibleDetails(catId);
			    m_detailAdapter = new DetailAdapter(this,
				    R.layout.detail_row, visibleItems);
	    	}
			View catview = null;
            Button catButton = (Button) findViewById(R.id.homeBtn);
            if (catButton != null) {
               catButton.setText(catName);
            }
			// Keeps the first visible position and the pixel offset of its top edge, so setAdapter
			// does not jump back to the top; after a category change both stay 0.
			int curPos = 0;
            if (!categoryChanged) {
            	catview = lvDetails.getChildAt(0);  //Find the currently displayed top question
            	if (null != lvDetails) {
				    curPos = lvDetails.getFirstVisiblePosition();
				    catview = lvDetails.getChildAt(0);  //Find the currently displayed top question
				}
            }

			int i = 0;
			if (catview != null) {
				i = catview.getTop();
			}
			m_detailAdapter.notifyDataSetChanged();

			lvDetails.setAdapter(m_detailAdapter);
			lvDetails.setSelectionFromTop (curPos, i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Both wrappers share saveReport; repeat passes the chosen copy operation, send passes none.
	 */
	private void repeatReport(final AssessmentCopyOpMobileDTO dto) {
		saveReport(false, true, dto);
	}

	private void sendReport() {
		saveReport(true, false, null);
	}

	/**
	 * Shows the save progress dialog via messageHandler, then attaches a saved listener and calls
	 * Save. Without a user database it only dismisses that dialog and returns.
	 */
	private void saveReport(boolean sendReport, boolean repeatReport, final AssessmentCopyOpMobileDTO dto)
	{
		if (reportHelper != null) {
			final boolean sendAfterSave = sendReport;
			repeatAfterSave = repeatReport;

			messageHandler.post(new Runnable() {
				@Override
				public void run() {
					Context ctx = CollectApp.getCollectContext();
					saveProgressDialog = new ProgressDialog(ReportActivity.this);
					saveProgressDialog.setMessage(ctx.getString(R.string.progress_save_asmnt));
					saveProgressDialog.setIndeterminate(true);
					saveProgressDialog.setCancelable(false);
					saveProgressDialog.show();
				}
			});

			final ReportItem currentRep = reportItem;

			final UserDBHelper db = UserHelper.getCurrentUserDB();
			if (null == db) {
				messageHandler.post(new Runnable() {
					@Override
					public void run() {
						if (null != saveProgressDialog) {
							saveProgressDialog.dismiss();
							saveProgressDialog = null;
						}
					}
				});
				return;
			}

			if (null != currentRep) {
				// A candidate fix gathered by the retry loop is applied before saving when the
				// report still lacks a location.
				if (!this.hasLocation() && possibleLocation != null) {
					applyLocation(possibleLocation);
				}

				// The listener is attached before Save is called, so the result is never missed;
				// an empty string means success and anything else is shown as an error.
				currentRep.setOnReportSavedListener(new ReportItem.OnReportSavedListener() {
					public void onReportSaved(String result) {
						if (null != saveProgressDialog) {
							saveProgressDialog.dismiss();
							saveProgressDialog = null;
						}
						if (result != null && result.isEmpty()) {
							boolean isNewAssessment = false;
							// Checked-out reports get status 32 and replace their stored entry;
							// new and repeated reports are added; all others are replaced.
							if (isCheckedOut) {
								currentRep.setStatus(32L);
							} else if (reqCode == INTENT_NEW_ASMNT || reqCode == INTENT_REPEAT_ASMNT){
								isNewAssessment = true;
							}

							if (isNewAssessment) {
								SingletonReportHelper.getInstance().addNewAssessment(currentRep);
							} else {
								SingletonReportHelper.getInstance().replaceAssessment(currentRep);
							}

							// The send request travels back in the result intent and in the static
							// currentReport and ViewTab.saveAndSend, with the image files attached
							// first.
							if (sendAfterSave) {
								getIntent().putExtra(INTENT_EXTRA_SEND_AFTER_SAVE, true);
								currentRep.setImageFiles(imgHelper.getFiles());
								ReportActivity.currentReport = currentRep;
								ViewTab.saveAndSend = true;
							} else {
								getIntent().putExtra(ReportActivity.INTENT_EXTRA_SEND_AFTER_SAVE, false);
								ReportActivity.currentReport = null;
								ViewTab.saveAndSend = false;
							}

							// The current helper and report are released before the copy starts,
							// because a new ReportActivity instance builds its own.
							if (repeatAfterSave) {
								if (reportHelper != null) {
									reportHelper.setOnReportUpdateListener(null);
									reportHelper = null;
								}
								if (reportItem != null) {
									reportItem.dispose();
									reportItem = null;
								}

								AssessmentItem ai = AssessmentHelper.getAssessmentById(currentRep.getProgId(), dto.DestAssessment);

								// Launch the repeat activity
								Context ctx = CollectApp.getCollectContext();
								// Started from the application context, which requires
								// FLAG_ACTIVITY_NEW_TASK; the extras carry the destination
								// assessment and the copy name, source assessment and source
								// report GUID.
								Intent i = new Intent(ctx, ReportActivity.class);
								i.putExtra(INTENT_EXTRA_REQ_CODE, INTENT_REPEAT_ASMNT);
								i.putExtra(INTENT_EXTRA_PROG_ID, ai.getProgramId());
								i.putExtra(INTENT_EXTRA_SECTOR_ID, ai.getSectorId());
								i.putExtra(INTENT_EXTRA_ASMNT_ID, ai.getAssessmentId());
								i.putExtra(INTENT_EXTRA_KEY, currentRep.getProgKey());
								i.putExtra(INTENT_EXTRA_VALUE, "");

								i.putExtra(INTENT_EXTRA_REPEAT_DTO, dto.Name);
								i.putExtra(INTENT_EXTRA_REPEAT_ASMNTID, dto.SourceAssessment);
								i.putExtra(INTENT_EXTRA_REPEAT_GUID, currentRep.getRepHdrGuid());
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								ctx.startActivity(i);

							}
							// Returns RESULT_OK with the possibly updated launch intent, so the
							// caller sees the send-after-save flag.
							setResult(RESULT_OK, getIntent());
							finish();
							overridePendingTransition(R.anim.left_slide_out, R.anim.right_slide_in);
						} else {
							displayErrorMessage(result, false);
						}
					}
				});
				currentRep.setImageFiles(imgHelper.getFiles());
				currentRep.Save();
			} else {
				Log.w("ReportActivity", "saveReport(): currentReport is null!!!");
			}
		}
	}

	/*************************************
	 * Offers to check out a read-only assessment so it can be edited.
	 * Archived assessments are only reported as locked.
	 */
	public void promptForCheckout() {
		// Archived reports only get the locked message; others ask, then check out through
		// reportHelper while a non-cancellable progress dialog shows.
		if (null != reportItem && ReportStatus.Archived(reportItem.getStatus())) {
			showAssessmentLocked();
		} else {
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle(getString(R.string.label_readonly_asmnt));
			dlg.setMessage(getString(R.string.label_checkout_message));
			dlg.setPositiveButton(getString(R.string.label_yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					checkoutDialog.dismiss();
					checkoutDialog = null;

					Context ctx = CollectApp.getCollectContext();
					final ProgressDialog progressDialog = new ProgressDialog(ReportActivity.this);
					progressDialog.setMessage(ctx.getString(R.string.progress_checkout_asmnt));
					progressDialog.setIndeterminate(true);
					progressDialog.setCancelable(false);
					progressDialog.show();

					// One-shot listener: it is removed after the first result; an empty result
					// redraws the list with business rules applied.
					reportHelper.setCheckoutDone(new ReportHelper.OnCheckoutDoneListener() {
						@Override
						public void onCheckoutDone(String result) {
							progressDialog.dismiss();
							if (result != null) {
								try {
									if (result.isEmpty()) {
										// update list
										updateDetailList(true, false);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							CharSequence text = "";
							if (result != null && result.isEmpty()) {
								text = getString(R.string.progress_asmnt_checkedout);
							} else {
								text = getString(R.string.error_checkout_asmnt) + result;
							}
							ToastMaster.showShortToast(ReportActivity.this, text);

							isCheckedOut = true;
							reportHelper.setCheckoutDone(null);
						}
					});

					reportHelper.checkoutReport(
							listIndex,
							reportItem.getRepHdrGuid(),
							true);
				}
			});
			dlg.setNegativeButton(getString(R.string.label_no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					checkoutDialog.dismiss();
					checkoutDialog = null;
				}
			});
			if (null != checkoutDialog) {
				checkoutDialog.dismiss();
				checkoutDialog = null;
			}
			checkoutDialog = dlg.show();
		}
	}
	
	/**
	 * Each bundle key is treated as a question name and its string value written to that question;
	 * if any was written, the question that opened the identify screen gets the
	 * property_identified text.
	 */
	private void applyIdentifyData(Bundle bundle, int detailId) {
	    if (reportItem == null) return;
	    if ((bundle != null) && (!bundle.isEmpty())) {
		boolean dataApplied = false;
		String value = null;
		for (String key : bundle.keySet()) {
		    value = bundle.getString(key);
		    if (null != value) {
			DetailItem detailItem = reportItem.getDetailForQuestionName(key);
			if (detailItem != null) {
			    setIdentifyAnswer(detailItem, value);
			    dataApplied = true;
			}
		    }
		}
		if (dataApplied) {
		    DetailItem item = reportItem.getDetail(detailId);
		    setIdentifyAnswer(item, getString(R.string.property_identified));
		}
		// Marks details dirty and redraws with business rules whenever the bundle had entries,
		// even if no key matched a question.
		setDetailDirty(true);
		updateDetailList(true, false);
	    }
	}

	/**
	 * Prompts the user for an answer, based on the type of question:
	 *   text, choice and date/time dialogs, or the map, camera, sketch,
	 *   barcode and recorder activities.
	 * @param v
	 */
	public void myAnswerClickHandler(View v) {
		// Ignores clicks within one second of the last accepted one, so a double tap cannot open
		// two dialogs or child activities.
		if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
			return;
		}
		mLastClickTime = SystemClock.elapsedRealtime();

		if (null == reportItem) {
			return;
		}
		
		AnswerDialogFragment answerDialog = null;

		int maxChars = MAX_CHARS;
		int positiveButtonId = -1;
		
		String currentText = "";
		String questionText = "";
		String defAnswer = ""; // default answer

		// The tag is the adapter position that DetailAdapter.getView stored on the answer button.
		Integer currentRow = (Integer) v.getTag();
		int dialogRow = currentRow;
		
		// A read-only report that is not archived goes to checkout; archived ones continue and are
		// shown as locked below unless the question has an image.
		if (reportItem.isReadOnlyReport() && !ReportStatus.Archived(reportItem.getStatus())) {
			promptForCheckout();
			return;
		}
		
		ArrayList<String> answerList = null;
		ArrayList<String> selectedAnswerList = null;
		
		final DetailItem detItem = getDetailItemAtRow(currentRow);
		if (detItem == null) {
			return;
		}

		int identifier = detItem.getQuestionId();

		LinearLayout vwParentRow = (LinearLayout)v.getParent();

		final int programId = reportItem.getProgId();
		boolean locked = reportItem.isQuestionLocked(detItem);
		boolean hasImage = ReportItem.hasImage(detItem);
		boolean readOnly = reportItem.isReadOnlyReport();
		boolean showlocked = false;

		// Image questions stay reachable in read-only or locked state, so an existing picture can
		// still be viewed.
		if (!hasImage && (readOnly || locked)) {
			showlocked = true;
		}
		
		if (showlocked) {
			showAssessmentLocked();
		} else {
			boolean proceed = true;
			int textInputType = -1;
			// The three header pseudo-questions use identifiers -1, -2 and -3, which onAnswer maps
			// back to subject, location type and operating area, and they skip the per-type
			// switch.
			if (detItem.isSubject()) {
				proceed = false;
				identifier = -1;
				dialogRow = -1;

				answerDialog = new TextAnswerDialogFragment();
				maxChars = 200;
				positiveButtonId = R.string.label_save;

				questionText = getString(R.string.label_please_enter_new)
						+ reportItem.getSubject().getDisplayName();
				currentText = reportItem.getSubject().getValue();
			}

			if (detItem.isLocType()) {
				proceed = false;
				identifier = -2;
				dialogRow = -2;

				questionText = getString(R.string.label_please_select_new)
						+ reportItem.getLocType().getDisplayName();
				currentText = reportItem.getLocType().getValue();
				List<String> items = reportItem.getLocType().Items();
				if (null != items) {
					answerList = new ArrayList<String>(items);
					answerDialog = new ChoiceDialogFragment();
				}
			}

			if (detItem.isOpArea()) {
				proceed = false;
				identifier = -3;
				dialogRow = -3;

				questionText = getString(R.string.label_please_select_new)
						+ reportItem.getOpArea().getDisplayName();
				currentText = reportItem.getOpArea().getValue();
				List<String> items = reportItem.getOpArea().Items();
				if (null != items) {
					answerList = new ArrayList<String>(items);
					answerDialog = new ChoiceDialogFragment();
				}
			}

			// Regular questions get the default answer and soft-input type from the report before
			// the question type picks the input.
			if (proceed) {
				questionText = detItem.getQuestionText();
				defAnswer = reportItem.enterQuestionPresented(detItem);
				textInputType = reportItem.getQuestionSIP(detItem);

				switch (detItem.getQuestionType()) {
				// The scanner result comes back under request code 786 and is written to
				// barcodeRow.
				case barcode: {
					barcodeRow = currentRow;
					Intent intent = new Intent(this,
							RDMSCollectCaptureActivity.class);
					startActivityForResult(intent, 786);
					break;
				}
				// Polyline uses request code 4 and polygon 1; onActivityResult handles both the
				// same way, writing the returned points to polygonRow.
				case polyline:
					if (DeviceHelper.mapsAvailable(this)) {
						polygonRow = currentRow;
						reportItem.enterQuestionPresented(detItem);

						Intent i = new Intent(this, PolygonActivity.class);
						i.putExtra(INTENT_EXTRA_PROG_ID,
								programId);
						i.putExtra(INTENT_EXTRA_REQ_CODE,
								4);
						i.putExtra("points",
								detItem.getAnswerText(true));
						startActivityForResult(i,
								4);
					} else {
						ToastMaster
								.showLongToast(this,
										getString(R.string.error_maps_not_supported));
					}
					break;
				case polygon:
					if (DeviceHelper.mapsAvailable(this)) {
						polygonRow = currentRow;
						reportItem.enterQuestionPresented(detItem);
						Intent i = new Intent(this, PolygonActivity.class);
						i.putExtra(INTENT_EXTRA_PROG_ID,
								programId);
						i.putExtra(INTENT_EXTRA_REQ_CODE,
								1);
						i.putExtra("points",
								detItem.getAnswerText(true));
						startActivityForResult(i,
								1);
					} else {
						ToastMaster
								.showLongToast(this,
										getString(R.string.error_maps_not_supported));
					}
					break;
				// Falls through into the choice case on purpose; the non-null selectedAnswerList
				// is what adds the current selections as the selectedAnswers argument.
				case mult:
					selectedAnswerList = new ArrayList<String>(10);
				case choice:
				case dropdownlist:
					List<CharSequence> answerVals = reportItem
							.getAnswerValues(detItem);
					currentText = detItem.getAnswerText(true);

					if (answerVals != null) {
						answerList = new ArrayList<String>(
								answerVals.size());
						for (CharSequence v1 : answerVals) {
							answerList.add(v1.toString());
						}
					}
					if (selectedAnswerList != null) {
						ArrayList<CharSequence> answers = detItem
								.getAnswers();
						if (answers != null && answers.size() > 0) {
							for (CharSequence v1 : answers) {
								selectedAnswerList.add(v1.toString());
							}
						}
					}

					answerDialog = new ChoiceDialogFragment();
					break;
				case rx:
					rxRow = currentRow;
					showDialog(RX_DIALOG_ID);
					break;
				case mgrs:
					mgrsRow = currentRow;
					showDialog(MGRS_DIALOG_ID);
					break;

				case numstring:
					textInputType = InputType.TYPE_CLASS_NUMBER
							| InputType.TYPE_NUMBER_FLAG_SIGNED
							| InputType.TYPE_NUMBER_FLAG_DECIMAL;
					answerDialog = new TextAnswerDialogFragment();
					currentText = detItem.getAnswerText(true);
					break;

				case num:
					textInputType = InputType.TYPE_CLASS_NUMBER
							| InputType.TYPE_NUMBER_FLAG_SIGNED
							| InputType.TYPE_NUMBER_FLAG_DECIMAL;
					answerDialog = new TextAnswerDialogFragment();
					currentText = detItem.getAnswerText(true);
					break;

				// Text questions are routed by the report's collector type to a map, identify,
				// date, time, image, signature, location or recorder input; an unknown type gets a
				// plain text dialog.
				case text:
					try {
						String sipType = reportItem
								.getCollectorType(detItem.getQuestionId());
						if (sipType.equals("Polygon")) {
							if (DeviceHelper.mapsAvailable(this)) {
								polygonRow = currentRow;
								reportItem.enterQuestionPresented(detItem);

								Intent i = new Intent(this,
										PolygonActivity.class);
								final String titleString = reportItem
										.getAssessmentName();
								i.putExtra(TITLE, titleString);
								i.putExtra(
										INTENT_EXTRA_PROG_ID,
										programId);
								i.putExtra(
										INTENT_EXTRA_REQ_CODE,
										1);
								i.putExtra(
										"points",
										detItem.getAnswerText(true));
								startActivityForResult(i,
										1);
							} else {
								ToastMaster
										.showLongToast(this,
												getString(R.string.error_maps_not_supported));
							}
						} else if (sipType.equals("Identify")) {
							// Request code 5 with the question id as detail id; the identify
							// result returns that id so applyIdentifyData can mark the launching
							// question.
							if (DeviceHelper.mapsAvailable(this)) {
								Intent intent = new Intent(this,
										IdentifyActivity.class);
								intent.putExtra(
										INTENT_EXTRA_PROG_ID,
										programId);
								intent.putExtra(
										INTENT_EXTRA_DETAIL_ID,
										identifier);
								startActivityForResult(intent,
										5);
							} else {
								ToastMaster
										.showLongToast(this,
												getString(R.string.error_maps_not_supported));
							}
						} else if (sipType.equals("Polyline")) {
							if (DeviceHelper.mapsAvailable(this)) {
								polygonRow = currentRow;
								reportItem.enterQuestionPresented(detItem);

								Intent i = new Intent(this,
										PolygonActivity.class);
								i.putExtra(
										INTENT_EXTRA_PROG_ID,
										programId);
								i.putExtra(
										INTENT_EXTRA_REQ_CODE,
										4);
								i.putExtra(
										"points",
										detItem.getAnswerText(true));
								startActivityForResult(i,
										4);
							} else {
								ToastMaster
										.showLongToast(this,
												getString(R.string.error_maps_not_supported));
							}
						} else if (sipType.equals("Date")) {
							answerDialog = new DateDialogFragment();
							currentText = detItem.getAnswerText(false);
						} else if (sipType.equals("Time")) {
							answerDialog = new TimeDialogFragment();
							currentText = detItem.getAnswerText(false);
						} else if (sipType.equals("DateTime")) {
							answerDialog = new DateTimeDialogFragment();
							currentText = detItem.getAnswerText(true);
						} else if (sipType.equals("Picture")) {
							String answer = detItem.getAnswerText(false);
							if ((answer != null) && !answer.isEmpty()) {
								showImageMenu(currentRow, true, false);
							} else if (!readOnly) {
								showImageOptions(currentRow, true, true, 0);
							} else {
								ToastMaster.showLongToast(this, getString(R.string.error_assessment_locked));
							}
						} else if (sipType.equals("Sketch")) {
							String answer = detItem.getAnswerText(false);
							if ((answer != null) && !answer.isEmpty()) {
								showImageMenu(currentRow, true, true);
							} else if (!readOnly) {
								startNewSketch(currentRow, true, -1);
							} else {
								ToastMaster.showLongToast(this, getString(R.string.error_assessment_locked));
							}
						} else if (sipType.equals("StreetAddress")) {
							answerDialog = new TextAnswerDialogFragment();
							currentText = detItem.getAnswerText(true);
							textInputType = InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS;
						} else if (sipType.equals("Signature")) {
							showSignatureMenu(currentRow, true);
						} else if (sipType.equals("EMail")) {
							answerDialog = new TextAnswerDialogFragment();
							currentText = detItem.getAnswerText(true);
							textInputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
						} else if (sipType.equals("LatLong")) {
							showGpsQuestion(currentRow);
                        } else if (sipType.equals("Video")) {
                            String answer = detItem.getAnswerText(false);
                            if (answer != null && !answer.isEmpty()) {
                                videoRow = currentRow;
                                showVideoMenu(currentRow);
                            } else {
                                videoRow = currentRow;
                                Intent intent = new Intent(this, RecordVideoActivity.class);
                                startActivityForResult(intent, REQ_CODE_VIDEO);
                            }
                        } else if (sipType.equals("Audio")) {
                            String answer = detItem.getAnswerText(false);
                            if (answer != null && !answer.isEmpty()) {
                                audioRow = currentRow;
                                showAudioMenu(currentRow);
                            } else {
                                audioRow = currentRow;
                                Intent intent = new Intent(this, SoundRecordActivity.class);
                                startActivityForResult(intent, REQ_CODE_AUDIO);
                            }
                        } else {
							answerDialog = new TextAnswerDialogFragment();
							currentText = detItem.getAnswerText(true);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case lookup:
					break;
				case date:
					answerDialog = new DateDialogFragment();
					currentText = detItem.getAnswerText(false);
					break;
				case time:
					answerDialog = new TimeDialogFragment();
					currentText = detItem.getAnswerText(false);
					break;
				case datetime:
					answerDialog = new DateTimeDialogFragment();
					currentText = detItem.getAnswerText(true);
					break;
				case audio: {
                    String answer = detItem.getAnswerText(false);
					if (answer != null && !answer.isEmpty()) {
                        audioRow = currentRow;
                        showAudioMenu(currentRow);
                    } else {
                        audioRow = currentRow;
                        Intent intent = new Intent(this, SoundRecordActivity.class);
                        startActivityForResult(intent, REQ_CODE_AUDIO);
                    }
					break;
				}
				case validatecategory:
					break;
				default:
					break;
				}
			}
			
			// The argument keys are read by the answer dialog fragments; the fragment tag is
			// dialogRow as a decimal string, for example "-1" for the subject.
			if (answerDialog != null) {
				Bundle args = new Bundle();
				args.putInt("maxChars", maxChars);
				args.putInt("positiveButtonId", positiveButtonId);
				args.putInt("questionId", identifier);
				args.putString("answerText", currentText);
				args.putString("questionText", questionText);
				if (!defAnswer.isEmpty()) {
					args.putString("defaultAnswer", defAnswer);
				}
				if (null != answerList) {
					args.putStringArrayList("stringList", answerList);
				}
				if (null != selectedAnswerList) {
					args.putStringArrayList("selectedAnswers", selectedAnswerList);
				}

				args.putInt("inputType", textInputType);
				answerDialog.setArguments(args);
				String dialogName = String.format("%d", dialogRow);
				answerDialog.show(getSupportFragmentManager(), dialogName);
			}
			if (vwParentRow != null) {
				vwParentRow.refreshDrawableState();
			}
		}
	}

    private void showAssessmentLocked() {
        ToastMaster.showLongToast(this, getString(R.string.error_assessment_locked));
    }

	/**
	 * Reserves a new file name from ImageHelper; position and isDetail go out with the intent and
	 * come back in the result so onActivityResult knows where the sketch belongs. -1 as startColor
	 * sends no color.
	 */
	private void startNewSketch(int position, boolean isDetail, int startColor) {
        newSketch = imgHelper.getNewImageFilename();
        Intent drawIntent = new Intent(this, SketchActivity.class);
        drawIntent.putExtra("request_code", SketchActivity.INTENT_NEW_SKETCH);
        drawIntent.putExtra("filename", newSketch);
        drawIntent.putExtra("isDetail", isDetail);
        drawIntent.putExtra("position", position);
        drawIntent.putExtra("new_filename", "");
        if (startColor != -1) {
            drawIntent.putExtra("color", startColor);
        }
        startActivityForResult(drawIntent, SketchActivity.INTENT_NEW_SKETCH);
    }

    /**
     * Question slots offer camera and gallery; gallery slots add sketch. The choice is matched by
     * its label text rather than its index, since the two arrays differ.
     */
    private void showImageOptions(final Integer currentRow, final boolean isDetailPosition, final boolean isNew, int titleId) {
        if (null == reportItem) return;
        AlertDialog.Builder alertChoice = new AlertDialog.Builder(this);
        if (titleId != 0) {
            alertChoice.setTitle(titleId);
        }

        final PackageManager pm = getPackageManager();
        final String headerChoiceArray[] = {
            getString(R.string.label_camera),
            getString(R.string.label_galery),
            getString(R.string.label_sketch)
        };

        final String detailChoiceArray[] = {
            getString(R.string.label_camera),
            getString(R.string.label_galery)
        };
		final String choiceArray[] = (isDetailPosition) ? detailChoiceArray : headerChoiceArray;
		alertChoice.setItems(choiceArray, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                imageOptionsDialog.dismiss();
                imageOptionsDialog = null;
                String value = choiceArray[item];
                if (getString(R.string.label_sketch).equals(value)) {
                    startNewSketch(currentRow, isDetailPosition, -1);
                } else if (getString(R.string.label_camera).equals(value)) {
                    // Without a camera feature only a toast is shown; with one, any unsaved work
                    // is autosaved before the capture starts.
                    if (pm != null && pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                        String deviceType = Build.MANUFACTURER + " " + Build.MODEL;
                        imageRow = currentRow;
                        // Devices whose manufacturer and model text contains this token get a
                        // confirmation before the camera opens; that path also autosaves when the
                        // report is editable and dirty.
                        if(deviceType.contains("MTP1121")) {
                            AlertDialog.Builder bld = new AlertDialog.Builder(ReportActivity.this);
                            Resources res = CollectApp.getCollectResources();
                            bld.setMessage(res.getString(R.string.device_bad_camera));
                            bld.setNegativeButton(res.getString(R.string.label_no), null);
                            bld.setPositiveButton(res.getString(R.string.label_yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    boolean saveReport = !reportItem.isReadOnlyReport() &&
                                                         (detailDirty || headerDirty || imagesDirty);
                                    if (saveReport) {
                                        autoSave();
                                    }
                                    isImageInDetail = isDetailPosition;
                                    deletedImagePos = isDetailPosition ? -1 : currentRow;
                                    imgHelper.setOnPicTaken(ReportActivity.this);
                                    imgUri = imgHelper.takePicture(ReportActivity.this, isNew);

                                }
                            });
                            bld.show();
                        } else {
                            // Autosaves only when a helper and report exist, the status is not 128
                            // and some flag is dirty.
                            boolean saveReport = reportHelper != null && reportItem != null &&
                                                 reportItem.getStatus() != 128L &&
                                                 (detailDirty || headerDirty || imagesDirty);
                            if (saveReport) {
                                autoSave();
                            }
                            isImageInDetail = isDetailPosition;
                            if (isDetailPosition) {
                                imageRow = currentRow;
                                deletedImagePos = -1;
                            } else {
                                deletedImagePos = currentRow;
                            }
                            imgHelper.setOnPicTaken(ReportActivity.this);
                            imgUri = imgHelper.takePicture(ReportActivity.this, isNew);
                        }
                    } else {
                        String msg = getString(R.string.error_no_camera);
                        ToastMaster.showShortToast(ReportActivity.this, msg);
                    }
                } else if (getString(R.string.label_galery).equals(value)) {
                    // Gallery picks use the same row rules as the camera: a question slot records
                    // imageRow, a gallery slot records the index to replace.
                    isImageInDetail = isDetailPosition;
                    if (isDetailPosition) {
                        imageRow = currentRow;
                        deletedImagePos = -1;
                    } else {
                        deletedImagePos = currentRow;
                    }
                    startGalleryActivity(isImageInDetail);
                }
            }});
        if (null != imageOptionsDialog) {
            imageOptionsDialog.dismiss();
            imageOptionsDialog = null;
        }
        imageOptionsDialog = alertChoice.show();
    }

    /**
     * Checks that some activity can handle the pick intent before wrapping it in a chooser; if
     * none can, a dialog says so instead of starting it.
     */
    private void startGalleryActivity(boolean isImageInDetail) {
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.putExtra("isDetail", isImageInDetail);

        boolean ok = false;
        PackageManager packageManager = getPackageManager();
        if (packageManager != null) {
            List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
            boolean isIntentSafe = activities.size() > 0;

            if (isIntentSafe) {
                ok = true;
                String title = getResources().getString(R.string.select_image);
                Intent chooser = Intent.createChooser(intent, title);
                startActivityForResult(chooser, REQ_CODE_GALERY_IMAGE);
            }
        }

        if (!ok) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.no_available_image_chooser);
            builder.setNeutralButton(R.string.label_ok, null);
            builder.create().show();
        }
    }

    /**
     * For a location question: the GPS choice answers from the current fix, the map choice uses
     * request code 3 and passes target_row, which the map returns so the answer goes to that row.
     */
    private void showGpsQuestion(final Integer currentRow) {
		AlertDialog.Builder alertChoice = new AlertDialog.Builder(this);
		final CharSequence choiceArray[] = { getString(R.string.label_use_gps),
				getString(R.string.label_pick_location),
		};
		alertChoice.setItems(choiceArray, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				gpsDialog.dismiss();
				gpsDialog = null;
				String value = choiceArray[item].toString();
				if (getString(R.string.label_use_gps).equals(value)) {
					answerGpsQuestion(currentRow);
				} else if (getString(R.string.label_pick_location).equals(value)) {
					if (DeviceHelper.mapsAvailable(ReportActivity.this)) {
						int programId = reportItem.getProgId();
						Intent i = new Intent(ReportActivity.this, PolygonActivity.class);
						i.putExtra(INTENT_EXTRA_PROG_ID, programId);
						i.putExtra(INTENT_EXTRA_REQ_CODE, 3);
						i.putExtra("target_row", currentRow);
						startActivityForResult(i, 3);
					} else {
						ToastMaster.showLongToast(ReportActivity.this, getString(R.string.error_maps_not_supported));
					}
				}
			}});
		if (null != gpsDialog) {
			gpsDialog.dismiss();
			gpsDialog = null;
		}
		gpsDialog = alertChoice.show();
	}

	/**
	 * Asked for edited or checked-out reports without a location; yes runs a manual updateGps and
	 * reports the outcome in a toast.
	 */
	private void showUpdateGpsConfirmDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		String message = getString(R.string.alert_add_location_msg);
		String title = getString(R.string.alert_add_location_title);
		String yesButton = getString(R.string.label_yes);
		String noButton = getString(R.string.label_no);

		alert.setTitle(title);
		alert.setMessage(message);
		alert.setPositiveButton(yesButton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				boolean success = updateGps(false);
				showGpsToast(success);
			}
		});

		alert.setNegativeButton(noButton, null);
		alert.show();
	}

	private void showGpsToast(boolean success) {
		int resId;
		String toastText;
		if (success) {
			resId = R.string.progress_location_updated;
		} else {
			resId = R.string.error_no_gps;
		}
		toastText = getString(resId);

		if (success) {
			ToastMaster.showShortCenteredToast(ReportActivity.this, toastText);
		} else {
			ToastMaster.showLongCenteredToast(ReportActivity.this, toastText);
		}
	}

    /**
     * Sets the report header location: by GPS now, or by a map pick under request code 2, whose
     * "lat,lon" result onActivityResult parses.
     */
    private void showGpsDialog() {
		AlertDialog.Builder alertChoice = new AlertDialog.Builder(this);
		final CharSequence choiceArray[] = { getString(R.string.label_use_gps),
				getString(R.string.label_pick_location)
		};
		alertChoice.setItems(choiceArray, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				gpsDialog.dismiss();
				gpsDialog = null;
				String value = choiceArray[item].toString();
				if (getString(R.string.label_use_gps).equals(value)) {
					boolean success = updateGps(false);
					showGpsToast(success);
				} else if (getString(R.string.label_pick_location).equals(value)) {
					if (DeviceHelper.mapsAvailable(ReportActivity.this)) {
						int programId = reportItem.getProgId();
						Intent i = new Intent(ReportActivity.this, PolygonActivity.class);
						i.putExtra(INTENT_EXTRA_PROG_ID, programId);
						i.putExtra(INTENT_EXTRA_REQ_CODE, 2);
						startActivityForResult(i, 2);
					} else {
						ToastMaster.showLongToast(ReportActivity.this, getString(R.string.error_maps_not_supported));
					}
				}
			}});
		if (null != gpsDialog) {
			gpsDialog.dismiss();
			gpsDialog = null;
		}
		gpsDialog = alertChoice.show();
	}


	/**
	 * Entry 0 is all categories and entry k is category k-1, so picking index 2 sets
	 * currentCategory to 1 and index 0 sets -1.
	 */
	private void showHomeDialog() {
		AlertDialog.Builder alertChoice = new AlertDialog.Builder(this);
		final CharSequence choiceArray[] = new CharSequence[categoryList.size() + 1];
		int itemIdx = 0;

		choiceArray[itemIdx++] = getString(R.string.label_all_categories);
		for (int catId : categoryList) {
			choiceArray[itemIdx++] = reportItem.getCategoryName(catId);
		}

		alertChoice.setItems(choiceArray, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				homeDialog.dismiss();
				homeDialog = null;
				currentCategory = item - 1;
				updateDetailList(false, true);
			}});
		if (null != homeDialog) {
			homeDialog.dismiss();
			homeDialog = null;
		}
		homeDialog = alertChoice.show();
	}

	/**
	 * Confirms replacing an existing signature; yes starts a new sketch in black at the same
	 * position.
	 */
	private void showSignatureDialog(final int position, final boolean isDetailPosition) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		final int imgPos = position;
		final boolean isDetail = isDetailPosition;

		alert.setMessage(getString(R.string.error_signature_exists));
		alert.setPositiveButton(getString(R.string.label_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				signatureDialog.dismiss();
				signatureDialog = null;
				startNewSketch(imgPos, isDetail, Color.BLACK);
			}});
		alert.setNegativeButton(getString(R.string.label_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				signatureDialog.dismiss();
				signatureDialog = null;
			}});
		if (null != signatureDialog) {
			signatureDialog.dismiss();
			signatureDialog = null;
		}
		signatureDialog = alert.show();
	}

	private void showCEEErrorDialog(Context context, String currentError) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(currentError);
		builder.setTitle(getString(R.string.error_proc_repdata));
		builder.setNeutralButton(getString(R.string.label_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ceeDialog.dismiss();
				ceeDialog = null;
			}
		});
		if (null != ceeDialog) {
			ceeDialog.dismiss();
			ceeDialog = null;
		}
		ceeDialog = builder.show();
	}

	/**
	 * The dialog is built inside a runnable posted to messageHandler rather than shown inline;
	 * with finishOnClick the OK button also closes the activity.
	 */
	private void displayErrorMessage(final String message, final boolean finishOnClick)
	{
		final String alertMsg = message;
		Runnable msgRunnable = new Runnable() {
			public void run() {
				Resources res = CollectApp.getCollectResources();
				AlertDialog.Builder dlg = new AlertDialog.Builder(ReportActivity.this);
				dlg.setMessage(alertMsg);
				dlg.setPositiveButton(res.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						errorDialog.dismiss();
						errorDialog = null;
						if (finishOnClick) {
							finish();
						}
					}
				});
				if (null != errorDialog) {
					errorDialog.dismiss();
					errorDialog = null;
				}
				errorDialog = dlg.show();
			}
		};
		
		messageHandler.post(msgRunnable);			
	}

	private String getAnswerAtIndex(int rowNum) {
		DetailItem item = getDetailItemAtRow(rowNum);
		return (item == null) ? null : item.getAnswerText(false);
	}

	/**
	 * Positions refer to the visible items of the current adapter, so they depend on the category
	 * filter that was active when the row was recorded; with no adapter the result is null.
	 */
	private DetailItem getDetailItemAtRow(int rowNum) {
		return (null == m_detailAdapter) ? null: m_detailAdapter.getItem(rowNum);
	}

	/**
	 * Writes and autosaves the value directly, without enterQuestionAnswered and without dirtying;
	 * applyIdentifyData marks details dirty afterwards.
	 */
	private void setIdentifyAnswer(DetailItem detItem, String newAnswer) {
        detItem.setAnswerText(newAnswer);
        int detailId = detItem.getQuestionId();
        reportItem.autoSaveAnswerForId(detailId, newAnswer);
	}

	/**
	 * Take the user-entered response from the question and update the 
	 * questionnaire so the responses are updated appropriately for the detail
	 * 
	 *  @param detItem            : The detail (Question)
	 *  @param newAnswer      : The user-entered response
	 * 
	 *  @return Message Text
	 */
	private String setAnswer(DetailItem detItem, String newAnswer) {
		// An unchanged answer or missing item returns "" without doing anything; null from
		// enterQuestionAnswered counts as success.
		String retVal = "";
		if (reportItem != null) {
			if (detItem != null && !newAnswer.equals(detItem.getAnswerText(false))) {
				retVal = reportItem.enterQuestionAnswered(detItem.getQuestionId(), newAnswer);
				if (null == retVal) {
					retVal = "";
				}
				if ("".equals(retVal)) {
					// An empty new answer also marks the answer deleted, which the media menus
					// rely on when they clear a file.
					detItem.setAnswerText(newAnswer);
					if (null != newAnswer && newAnswer.isEmpty()) {
						detItem.setAnswerDeleted(true);
					}
					setDetailDirty(true);
					// Redraws with business rules applied, since the new answer may change which
					// questions are visible, then autosaves it by question id.
					updateDetailList(true, false);
                    int detailId = detItem.getQuestionId();
                    reportItem.autoSaveAnswerForId(detailId, newAnswer);
                }
			}
		}
		return retVal;
	}

	/**
	 * Take the user-entered response from the question and update the 
	 * questionnaire so the responses are updated appropriately.
	 * 
	 *  @param identifier     : The id of the detail (question)
	 *  @param newAnswer      : The user-entered response
	 *  @return Message Text
	 */
	private String setAnswer(int identifier, String newAnswer) {
		// With no report loaded, returns "" so callers treat the call as accepted.
		if (reportItem == null) {
			return "";
		} else {
			DetailItem detItem = reportItem.getDetail(identifier);
			return setAnswer(detItem, newAnswer);
		}
	}

	/**
	 * Default character limit passed to text answer dialogs; subject edits use 200 instead.
	 */
	public final static int MAX_CHARS = 2048; 

	/***********************************************
	 *  static ViewHolder                          *
	 *                                             *
	 *  class implements 'holder' pattern          *
	 *  so that we don't have to look up widgets   *
	 *  in the detail list each time that we       *
	 *  re-display it.                             *
	 */
	static class ViewHolder {       
		/**
		 * Row views found once when the row is inflated and reused when a row view is recycled.
		 */
		TextView tt;
		Button  ansButton;
		Button  noteButton;
		ImageButton  helpButton;
	}
	
	/********************************
	 * 
	 *    class DetailAdapter
	 *    
	 *    specialized array adapter used to
	 *    implement the 'holder' pattern.
	 *
	 */
	private class DetailAdapter extends ArrayAdapter<DetailItem>
	{
		/**
		 * Labels and icons are loaded once per adapter and shared by all rows; the two theme
		 * strings are compared to choose white or black button text.
		 */
		String labelAnswerRequired;
		Drawable arrowWhite;
		String labelNote;
		Drawable camera;
		Drawable microphone;
		Drawable sketch;
		String res;
		String ansText;
		String themeTextColor = getString(R.string.theme_dark);
		String appThemeTextColor = AppHelper.getTheme(ReportActivity.this);

		public DetailAdapter(Context context, int textViewResourceId, ArrayList<DetailItem> items) {
			super(context, textViewResourceId, items);

			Resources resources = CollectApp.getCollectResources();
			labelAnswerRequired = resources.getString(R.string.label_answer_required);
			arrowWhite = resources.getDrawable(R.drawable.arrow_white);
			labelNote = resources.getString(R.string.label_note);
			camera = resources.getDrawable(R.drawable.camera);
			microphone = resources.getDrawable(R.drawable.microphone);
			sketch = resources.getDrawable(R.drawable.sketch);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Returning null for a missing report is allowed because updateDetailList only runs
			// once reportItem is set.
			if (null == reportItem) return null;
			ViewHolder holder;

			DetailItem detailItem;
			String collType;

			if (v == null) {
				LayoutInflater vi =
					(LayoutInflater)ReportActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.detail_row, null);
				if (v == null) {
					return null;
				} else {
					holder = new ViewHolder();
					holder.tt = (TextView) v.findViewById(R.id.toptext);
					holder.ansButton = (Button) v.findViewById(R.id.buttonAnswer);
					holder.noteButton = (Button) v.findViewById(R.id.buttonNote);
					holder.helpButton = (ImageButton) v.findViewById(R.id.buttonHelp);
					holder.helpButton.setVisibility(View.INVISIBLE);

					v.setTag(holder);
				}
			} else {
				holder = (ViewHolder) v.getTag();
			}

			detailItem = getItem(position);
			collType = reportItem.getCollectorType(detailItem.getQuestionId());

			if ((detailItem != null) && (detailItem.getHelpText() != null) && (!detailItem.getHelpText().isEmpty())) {
				holder.helpButton.setVisibility(View.VISIBLE);
			} else {
				holder.helpButton.setVisibility(View.INVISIBLE);
			}

			holder.tt.setText((detailItem != null)? detailItem.getQuestionText(): null);
			holder.tt.setTag(Integer.valueOf(position));

			// Set the answer text, or the default message requiring mandatory
			// questions to be answered.

			res = (detailItem != null)? detailItem.getAnswerText(true): null;
			// Quotes around the answer are stripped before display, so a stored "\"Yes\"" shows as
			// Yes.
			ansText = "";

			Drawable[] drawables = holder.ansButton.getCompoundDrawables();
			if (null != drawables && drawables.length >= 1) {
				// Index 1 is the top drawable, where putAnswer places thumbnails; its bitmap is
				// recycled before the row shows another question, except for the shared camera and
				// sketch icons, which other rows still draw.
				Drawable d = drawables[1];
				if (null != d && (d != camera && d != sketch)) {
					d.setCallback(null);
					if (d instanceof BitmapDrawable) {
						BitmapDrawable bd = (BitmapDrawable) d;
						Bitmap b = bd.getBitmap();
						if (null != b) {
							b.recycle();
						}
					}
				}
				holder.ansButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				if (themeTextColor.equals(appThemeTextColor)) {
					holder.ansButton.setTextColor(Color.WHITE);
					holder.noteButton.setTextColor(Color.WHITE);
				} else {
					holder.ansButton.setTextColor(Color.BLACK);
					holder.noteButton.setTextColor(Color.BLACK);
				}
				
				// Required and unanswered questions show a red button with the required label;
				// otherwise blue, turned green below once an answer exists.
				if ((detailItem != null) && detailItem.isAnswerRequired()) {
					holder.ansButton.setBackgroundResource(R.drawable.btn_translucent_red);
					ansText = labelAnswerRequired;
				} else {
					ansText = "";
					holder.ansButton.setBackgroundResource(R.drawable.btn_translucent_blue);
				}

				// An empty collector type means a plain question: an arrow icon and the answer
				// text itself.
				if (collType.isEmpty()) {
					holder.ansButton.setCompoundDrawablesWithIntrinsicBounds
						(null, null, arrowWhite, null);

					if (null != res && !res.isEmpty()) {
						if (res.substring(0,1).equals("\"")) {
							res = res.substring(1, res.length());
						}
						if (res.substring(res.length()-1, res.length()).equals("\"")) {
							res = res.substring(0, res.length()-1);
						}
						ansText = res;
						holder.ansButton.setBackgroundResource(R.drawable.btn_translucent_green);
					}
				} else if (collType.equals("Picture")) {
					ansText = "";
					holder.ansButton.setCompoundDrawablesWithIntrinsicBounds
						(null, camera, null, null);
					if (null != res && !res.isEmpty()) {
						holder.ansButton.setBackgroundResource(R.drawable.btn_translucent_green);
						ReportActivity.putAnswer(res, holder);
					}
				} else if (collType.equals("Video")) {
					ansText = "";
					holder.ansButton.setCompoundDrawablesWithIntrinsicBounds
						(null, camera, null, null);
					if (null != res && !res.isEmpty()) {
						holder.ansButton.setBackgroundResource(R.drawable.btn_translucent_green);
						ReportActivity.putAnswer(res, holder);
					}
				} else if (collType.equals("Audio")) {
					ansText = "";
					holder.ansButton.setCompoundDrawablesWithIntrinsicBounds
						(null, microphone, null, null);
					if (res != null && !res.isEmpty()) {
						holder.ansButton.setBackgroundResource(R.drawable.btn_translucent_green);
					}
				} else if (collType.equals("Sketch")) {
					ansText = "";
					holder.ansButton.setCompoundDrawablesWithIntrinsicBounds
						(null, sketch, null, null);
					if (null != res && !res.isEmpty()) {
						holder.ansButton.setBackgroundResource(R.drawable.btn_translucent_green);
						ReportActivity.putAnswer(res, holder);
					}
				} else if (collType.equals("Audio")) {
					ansText = "";
					holder.ansButton.setCompoundDrawablesWithIntrinsicBounds
						(null, microphone, null, null);
					if (res != null && !res.isEmpty()) {
						holder.ansButton.setBackgroundResource(R.drawable.btn_translucent_green);
						ReportActivity.putAnswer(res, holder);
					}
				} else if (collType.equals("Signature")) {
					ansText = "";
					holder.ansButton.setCompoundDrawablesWithIntrinsicBounds
						(null, sketch, null, null);
					if (null != res && !res.isEmpty()) {
						holder.ansButton.setBackgroundResource(R.drawable.btn_translucent_green);
						ReportActivity.putAnswer(res, holder);
					}
				} else if (null != res && !res.isEmpty()) {
					holder.ansButton.setCompoundDrawablesWithIntrinsicBounds
						(null, null, arrowWhite, null);
					if (res.substring(0,1).equals("\"")) {
						res = res.substring(1, res.length());
					}
					if (res.substring(res.length()-1, res.length()).equals("\"")) {
						res = res.substring(0, res.length()-1);
					}
					ansText = res;
					holder.ansButton.setBackgroundResource(R.drawable.btn_translucent_green);
				}

				holder.ansButton.setText(ansText);
				// The position tag is what myAnswerClickHandler and myHelpClickHandler read back
				// to find the question.
				holder.ansButton.setTag(Integer.valueOf(position));

				// Header pseudo-questions hide both extra buttons; other rows keep the help button
				// visible only when help text exists.
				if ((detailItem != null) &&
					(detailItem.isLocType() || detailItem.isOpArea() || detailItem.isSubject())) {
					holder.noteButton.setVisibility(View.GONE);
					holder.helpButton.setVisibility(View.GONE);
				} else {
					holder.noteButton.setVisibility(View.GONE);
					holder.helpButton.setTag(Integer.valueOf(position));
				}
			} else {
				v = null;
			}

			return v;
		}
	}



	public void myNoteClickHandler(View v) {
	}
	
	/**
	 * Shows the question's help text, or a fallback message when it has none, as a centered long
	 * toast.
	 */
	public void myHelpClickHandler(View v) {
    	LinearLayout vwParentRow = null;
    	try {
		    Integer currentRow = (Integer)v.getTag();
		    DetailItem detItem = getDetailItemAtRow(currentRow);
		    if (detItem == null) {
		    	return;
		    }

		    vwParentRow = (LinearLayout)v.getParent();

		    CharSequence text = getString(R.string.label_quest_no_help);
		    if (detItem.getHelpText() != null && !detItem.getHelpText().isEmpty()) {
		    	text = detItem.getHelpText();
		    }

		    int[] location = new int[2];
		         v.getLocationOnScreen(location);
            ToastMaster.showLongCenteredToast(ReportActivity.this, text);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
	    if (vwParentRow != null) {
	    	vwParentRow.refreshDrawableState();
	    }
	}

	/**
	 * Read-only reports go to checkout unless archived, which only get the locked message;
	 * editable ones open the header location dialog.
	 */
	public void myGpsClickHandler(View v) {	
		if (null != reportItem && reportItem.isReadOnlyReport()) {
			if (!ReportStatus.Archived(reportItem.getStatus())) {
				promptForCheckout();
			} else {
				showAssessmentLocked();
			}
		} else {
			showGpsDialog();
		}
	}

	public void imageClickHandler(View v) {
		// Some devices have known camera problems; let the user decide whether to proceed
		String deviceType = Build.MANUFACTURER + " " + Build.MODEL;
		if(deviceType.contains("MTP1121")) {
			AlertDialog.Builder bld = new AlertDialog.Builder(this);
			Resources res = CollectApp.getCollectResources();
			bld.setMessage(res.getString(R.string.device_bad_camera));
			bld.setNegativeButton(res.getString(R.string.label_no), null);
			bld.setPositiveButton(res.getString(R.string.label_yes), new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface arg0, int arg1) {
		                	startCamera();
		                }
		            });
		    bld.show();
		}
		else {
			startCamera();
		}
	}

    /**
     * Gallery capture: isImageInDetail false and a new image, so onActivityResult appends the
     * photo or replaces deletedImagePos in the gallery.
     */
    private void startCamera() {
        if (reportHelper.isReadOnlyReport()) {
            promptForCheckout();
        } else {
            isImageInDetail = false;
            imgHelper.setOnPicTaken(this);
            imgUri = imgHelper.takePicture(this, true);
        }
    }

    /**
     * Draws a new gallery sketch with position -1, which onActivityResult appends.
     */
    public void sketchClickHandler(View v) {
        if (null != reportItem) {
            if (reportItem.isReadOnlyReport()) {
                promptForCheckout();
            } else {
                startNewSketch(-1, false, -1);
            }
        }
    }

    /**
     * Every branch needs the report, so a result arriving after the report was released is
     * dropped; each request code maps to the row or gallery slot recorded before launch.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (reportItem == null) return;
		if (requestCode == 5) {
			if (resultCode == RESULT_OK && (data != null)) {
				Bundle dataBundle = data.getBundleExtra("IdentifyData");
				int detailId = data.getIntExtra(INTENT_EXTRA_DETAIL_ID, -1);
				if (dataBundle != null) {
					applyIdentifyData(dataBundle, detailId);
				}
			}
		} else if (requestCode == ImageHelper.CAMERA_PIC_REQUEST) {
			if (resultCode == RESULT_OK) {
				Tracker tracker = EasyTracker.getTracker();
				tracker.sendEvent("ReportActivity", "Picture", "Saved", 0l);
				// A question photo is geotagged before its path becomes the answer; a gallery
				// photo replaces deletedImagePos or is appended, and the gallery file list is
				// autosaved.
				if (isImageInDetail) {
					String imgFile = imgUri.getPath();
					if (imageRow >= 0) {
						geoTagImage(imgUri);
						setAnswer(getDetailItemAtRow(imageRow),
								imgFile);
						imgUri = null;
					} else {
						Log.w("ReportActivity", "Bad image position returned from intent = " + imageRow);
					}
				} else {
					setImagesDirty(true);
					geoTagImage(imgUri);
					if (deletedImagePos != -1) {
						imgHelper.replaceImage(imgUri.getPath(), deletedImagePos);
						deletedImagePos = -1;
					} else {
						imgHelper.addImage(imgUri.getPath());
					}
					//autosave the image file name
					reportItem.addImageToAutoSave(imgUri.getPath());
					reportItem.setAutoSaveImageList(imgHelper.getFiles());

					imgUri = null;
					updateGalleryVisibility();
					imgAdapter.notifyDataSetChanged();
				}
			} else if (resultCode == -99) {
				ToastMaster.showShortToast(this, getString(R.string.error_open_camera));
			} else if (resultCode == RESULT_CANCELED) {
				ToastMaster.showShortToast(this, getString(R.string.progress_no_picture));
			} else {
				ToastMaster.showShortToast(this, getString(R.string.progress_no_picture));
			}
		} else if (requestCode == 786) {
			// Any result other than cancel is read as a scanned barcode.
			if (resultCode != RESULT_CANCELED) {
				String barCodeText = data.getStringExtra("BarCodeText");
				setAnswer(getDetailItemAtRow(barcodeRow), barCodeText);
			}
		} else if (requestCode == 1 || requestCode == 4) {
			if (resultCode == RESULT_OK) {
				String pts = data.getStringExtra("data");
				setAnswer(getDetailItemAtRow(polygonRow), pts);
			}
		} else if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
				String pt = data.getStringExtra("data");
				if (pt != null) {
					// Expects exactly two comma-separated numbers, for example "12.5,-3.25" gives
					// latitude 12.5 and longitude -3.25; any other shape is ignored.
					String[] strPt = COMMA_PATTERN.split(pt);
					if (strPt.length == 2) {
						lastLat = Double.parseDouble(strPt[0]);
						lastLon = Double.parseDouble(strPt[1]);
						lastMgrs = MGRSHelper.ConvertLatLonToMGRS(lastLat, lastLon);
						setHeaderDirty(true);
						if (reportItem != null) {
							reportItem.setLocation(lastLat, lastLon, lastMgrs);
							reportItem.autoSaveLocation(lastLat, lastLon, lastMgrs);
						}
					}
				}
			}
        } else if (requestCode == REQ_CODE_GALERY_IMAGE) {
            if (null != data) {
                String galleryFilePath = ImageHelper.getPicturePathFromGalleryIntent(data, this);
                if (galleryFilePath != null) {
                    // The picked file is imported into the report's images by ImageHelper, and the
                    // imported path is used from here on.
                    File imageFromGallery = imgHelper.importImageFromGallery(galleryFilePath);
                    if (imageFromGallery != null) {
                        String newGalleryPath = imageFromGallery.getAbsolutePath();
                        if (isImageInDetail) {
                            setImagesDirty(true);

                            setAnswer(getDetailItemAtRow(imageRow), newGalleryPath);
                            imgUri = null;
                        } else {
                            String imagePath;
                            if (deletedImagePos != -1) {
                                imagePath = imgHelper.replaceImage(newGalleryPath, deletedImagePos);
                                deletedImagePos = -1;
                            } else {
                                imagePath = imgHelper.addImage(newGalleryPath);
                            }

                            if ((null != imagePath) && (null != reportItem)) {
                                reportItem.addImageToAutoSave(imagePath);
                                reportItem.setAutoSaveImageList(imgHelper.getFiles());
                            }
                            updateGalleryVisibility();
                            imgAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
		} else if (requestCode == REQ_CODE_AUDIO) {
            if (resultCode == RESULT_OK) {
                // The recording is copied to a unique file for this report, and the temporary one
                // is deleted only after the copy succeeded, so a failed copy leaves the original
                // in place.
                String uriString = data.getStringExtra("extra_uri");
                File oldFile = new File(uriString);
                File newFile = FileUtils.getUniqueAudioFile(reportItem.getRepHdrGuid());
                boolean success = FileUtils.copyFile(oldFile, newFile);
                if (success) {
                    oldFile.delete();
                    setAnswer(getDetailItemAtRow(audioRow), newFile.getAbsolutePath());
                }
            }
		} else if (requestCode == REQ_CODE_VIDEO) {
            if (resultCode == RESULT_OK) {
                    String oldfileName = data.getStringExtra("extra_uri");
                    File oldFile = new File(oldfileName);
                    String guid = reportItem.getRepHdrGuid();
                    File newFile = FileUtils.getUniqueVideoFile(guid);
                    boolean okCopy = FileUtils.copyFile(oldFile, newFile);
                    if (okCopy) {
                        oldFile.delete();
                        setAnswer(getDetailItemAtRow(videoRow), newFile.getAbsolutePath());
                    }
                }
		} else if (requestCode == REQ_CODE_ADD_FILE) {
            if (resultCode == RESULT_OK) {
                // Takes the extension from the URI text and the file path from the media store,
                // falling back to the URI path; the copy is stored but no answer is set.
                String oldfileName = data.getDataString();
                String fileExtension = fileExt(oldfileName);
                String filePath = getPath(Uri.parse(oldfileName));
                if (filePath == null) {
                    filePath = Uri.parse(oldfileName).getPath();
                }
                File oldFile = new File(filePath);
                File newFile = FileUtils.getUniqueExternalFile(reportItem.getRepHdrGuid(), fileExtension);
                if (null != newFile) {
                    FileUtils.copyFile(oldFile, newFile);
                }
            }
		} else if (requestCode == SketchActivity.INTENT_EDIT) {
            if (resultCode == RESULT_OK) {
                int position = data.getIntExtra("position", -1);
                boolean isDetail = data.getBooleanExtra("isDetail", false);
                String imgFile = data.getStringExtra("filename");
                // An edited question sketch becomes the new answer; an edited gallery sketch
                // replaces its slot or is appended, then the report view is refreshed.
                if (isDetail) {
                    if (position >= 0) {
                        setAnswer(getDetailItemAtRow(position), imgFile);
                        m_detailAdapter.notifyDataSetChanged();
                    } else {
                        Log.w("ReportActivity", "Bad image position returned from intent = " + position);
                    }
                } else {
                    String imagePath;
                    if (position != -1) {
                        imagePath = imgHelper.replaceImage(imgFile, position);
                    } else {
                        imagePath = imgHelper.addImage(imgFile);
                    }

                    if (imagePath != null) {
                        reportItem.addImageToAutoSave(imagePath);
                        reportItem.setAutoSaveImageList(imgHelper.getFiles());
                    }
                    updateReport(false);
                    setImagesDirty(true);
                }
            }
		} else if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                // target_row is the row handed to the map by showGpsQuestion; -1 means it did not
                // come back, and nothing is written.
                String pt = data.getStringExtra("data_gps_question");
                int row = data.getIntExtra("target_row", -1);
                if (row > -1) {
                    final String answerRet = setAnswer(getDetailItemAtRow(row), pt);
                    if (!"".equals(answerRet)) {
                        displayErrorMessage(answerRet, false);
                    }
                }
            }
        } else if (requestCode == SketchActivity.INTENT_NEW_SKETCH) {
            if (resultCode == RESULT_OK) {
                Tracker tracker = EasyTracker.getTracker();
                tracker.sendEvent("ReportActivity", "Sketch", "New", 0l);

                int position = data.getIntExtra("position", -1);
                boolean isDetail = data.getBooleanExtra("isDetail", false);
                String imgFile = data.getStringExtra("filename");
                // A question sketch becomes the answer at the returned position; a gallery sketch
                // replaces or is appended like a camera image, and newSketch is cleared.
                if (isDetail) {
                    setAnswer(getDetailItemAtRow(position), imgFile);
                } else {
                    setImagesDirty(true);
                    String imagePath;
                    if (position != -1) {
                        imagePath = imgHelper.replaceImage(imgFile, position);
                    } else {
                        imagePath = imgHelper.addImage(imgFile);
                    }

                    if (null != imagePath) {
                        reportItem.addImageToAutoSave(imagePath);
                        reportItem.setAutoSaveImageList(imgHelper.getFiles());
                    }
                    newSketch = "";
                    updateGalleryVisibility();
                    imgAdapter.notifyDataSetChanged();
                }
            }
		}
	}

	/**
	 * ImageHelper calls this after a capture; a successful one refreshes the gallery.
	 */
	public void onPictureTaken(Boolean result) {
		if (result) {
			updateGalleryVisibility();
			imgAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The drawer is locked in onCreate, so this is how it opens; the adapter is rebound first.
	 */
	public void mySDClickHandler(View v) {
		imageGallery.setAdapter(imgAdapter);
		m_slidingDrawer.setVisibility(View.VISIBLE);
		m_slidingDrawer.animateOpen();
	}

	/**
	 * Only complete reports are sent; an incomplete one gets an explanatory dialog and nothing is
	 * saved.
	 */
	public void mySendClickHandler(View v) {
		if (null != reportItem) {
			if (reportItem.isReportComplete()) {
				sendReport();
			} else {
				Context ctx = CollectApp.getCollectContext();
				AlertDialog.Builder dlg = new AlertDialog.Builder(this);
				dlg.setTitle(ctx.getString(R.string.error_incomplete_report_title));
				dlg.setMessage(ctx.getString(R.string.error_incomplete_report_msg));
				dlg.show();
			}
		}
	}

	public void mySaveClickHandler(View v) {
		saveReport(false, false, null);
	}

	/**
	 * One copy operation repeats at once; several are listed for the user to choose from.
	 */
	public void myRepeatClickHandler(View v) {
		if (reportItem != null) {
			int myAssessmentId = reportItem.getAsmntId();

			final ProgramDBHelper db = UserHelper.getProgramDB(reportItem.getProgId());
			if (db != null) {
				final List<AssessmentCopyOpMobileDTO> repeatDto = AssessmentCopyOpMobileDTOStorage.getCopyObjects(db, myAssessmentId);
				if (repeatDto != null && repeatDto.size() > 0) {
					if (repeatDto.size() == 1) {
						repeatReport(repeatDto.get(0));
					} else {
						AlertDialog.Builder alertChoice = new AlertDialog.Builder(this);
						alertChoice.setTitle(getString(R.string.label_repeat_title));
						final CharSequence repeatArray[] = new CharSequence[repeatDto.size()];

						for (int itemIdx = 0; itemIdx < repeatDto.size(); itemIdx++) {
							AssessmentMobileDTO dto = AssessmentMobileDTOStorage.getAssessmentById(db, repeatDto.get(itemIdx).DestAssessment);
							CharSequence item;
							Context ctx = CollectApp.getCollectContext();
							// A copy into the same assessment is labelled as a repeat, any other
							// as an export; underscores in the copy name become spaces, so
							// "Copy_All_Data" reads "Copy All Data".
							if (repeatDto.get(itemIdx).DestAssessment == myAssessmentId) {
								item = ctx.getString(R.string.label_repeat_with, dto.Name) + UNDERBAR_PATTERN.matcher(repeatDto.get(itemIdx).Name).replaceAll(" ");
							} else {
								item = ctx.getString(R.string.label_export_to, dto.Name) + UNDERBAR_PATTERN.matcher(repeatDto.get(itemIdx).Name).replaceAll(" ");
							}
							repeatArray[itemIdx] = item;
						}

						alertChoice.setItems(repeatArray, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								repeatDialog.dismiss();
								repeatDialog = null;
								AssessmentCopyOpMobileDTO value = repeatDto.get(item);
								if (value != null) {
									repeatReport(value);
								}
							}
						});
						if (null != repeatDialog) {
							repeatDialog.dismiss();
							repeatDialog = null;
						}
						repeatDialog = alertChoice.show();
					}
				}
			}
		}
	}

	public void myPrevClickHandler(View v) {
		previousCategory();
	}

	public void myHomeClickHandler(View v) {
		showHomeDialog();
	}

	public void myNextClickHandler(View v) {
		nextCategory();
	}
	
	/**
	 * Order matters: a pending download prompt comes first, then a missing file, an existing
	 * thumbnail (view only), read-only, an empty answer (new black signature), and last the
	 * overwrite confirmation.
	 */
	private void showSignatureMenu(final int position, final boolean isDetailPosition) {
		if (!imageNeedsDownload(position, true)) {
			if (imageIsMissing(position)) {
				String errMessage = getString(R.string.error_image_missing);
				ToastMaster.showLongCenteredToast(ReportActivity.this, errMessage);
			} else {
				String answer = getAnswerAtIndex(position);
				boolean thumbnailExists = FileUtils.thumbnailExists(answer);
				if (thumbnailExists) {
						String image = FileUtils.getImageFilename(answer);

						Intent drawIntent = new Intent(this, SketchActivity.class);
						drawIntent.putExtra("request_code", SketchActivity.INTENT_VIEW);
						drawIntent.putExtra("filename", image);
						drawIntent.putExtra("position", position);
						drawIntent.putExtra("isDetail", isDetailPosition);
						drawIntent.putExtra("new_filename", "");
						startActivityForResult(drawIntent, SketchActivity.INTENT_VIEW);
				} else if (reportItem.isReadOnlyReport()) {
					ToastMaster.showLongToast(ReportActivity.this, getString(R.string.error_assessment_locked));
				} else if ((answer == null) || (answer.isEmpty())) {
	                startNewSketch(position, isDetailPosition, Color.BLACK);
	    		} else {
	    			showSignatureDialog(position, isDetailPosition);
	    		}
			}
    	}
	}

	/**
	 * True only when there is an answer path and no image file behind it; a null or empty answer
	 * counts as not missing.
	 */
	private boolean imageIsMissing(int position) {
        boolean imageMissing = false;
		String imageFile = getAnswerAtIndex(position);
        if (imageFile != null && !imageFile.isEmpty()) {
            if (!FileUtils.imageFileExists(imageFile)) {
                imageMissing = true;
            }
        }
        return imageMissing;
	}

    /**
     * For archived or checked-out reports with a missing image, offers a download and returns true
     * so the caller stops; otherwise it returns false and shows nothing.
     */
    private boolean imageNeedsDownload(final int position, final boolean isSketch) {
        boolean display = false;
        boolean imageMissing = imageIsMissing(position);
        if (imageMissing) {
            final String imageFile = getAnswerAtIndex(position);
            if (imageFile != null) {
                final int detailPos = position;
                final ReportItem report = reportItem;
                final long status = report.getStatus();
                if (ReportStatus.Archived(status) || ReportStatus.CheckedOut(status)) {
                    final AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle(R.string.label_download_image_title);
                    alert.setMessage(R.string.label_download_image_message);
                    alert.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            imageDialog.dismiss();
                            imageDialog = null;
                            DownloadImage d = new DownloadImage(ReportActivity.this,
                                    FileUtils.getImageFilename(imageFile), detailPos, isSketch);
                            d.execute();
                        }
                    });
                    alert.setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            imageDialog.dismiss();
                            imageDialog = null;
                        }
                    });
                    if (imageDialog != null) {
                        imageDialog.dismiss();
                        imageDialog = null;
                    }
                    imageDialog = alert.show();
                    display = true;
                }
            }
        }
        return display;
    }


	
	/**
	 * Items by index: 0 plays, 1 deletes the file and clears the answer, 2 does the same and
	 * records a replacement.
	 */
	private void showVideoMenu(final int position) {
		videoRow = position;

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final CharSequence[] items = { getString(R.string.label_watch), getString(R.string.label_delete), getString(R.string.label_replace) };
		alert.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				videoMenuDialog.dismiss();
				videoMenuDialog = null;

                String filePath = getAnswerAtIndex(position);
				if (item == 0) { // play video
					Intent intent = new Intent(ReportActivity.this, PlayVideoActivity.class);
					intent.putExtra("file_name", filePath);
					startActivityForResult(intent, REQ_CODE_WATCH_VIDEO);
				} else if (item == 1) { // delete
					File deletedFile = new File(filePath);
					deletedFile.delete();
					setAnswer(getDetailItemAtRow(videoRow), "");
				} else if (item == 2) { // replace
					File deletedFile = new File(filePath);
					deletedFile.delete();
					setAnswer(getDetailItemAtRow(videoRow), "");
					videoRow = position;
					Intent intent = new Intent(ReportActivity.this, RecordVideoActivity.class);
					startActivityForResult(intent, REQ_CODE_VIDEO);
				}
			}
		});

		if (null != videoMenuDialog) {
			videoMenuDialog.dismiss();
			videoMenuDialog = null;
		}
		videoMenuDialog = alert.show(); 
	}

	/**
	 * Same layout as the video menu; a null path does nothing, and the audio is played from the
	 * answer path.
	 */
	private void showAudioMenu(final int position) {
		audioRow = position;

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final CharSequence[] items = { getString(R.string.label_listen), getString(R.string.label_delete), getString(R.string.label_replace) };
		alert.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				audioMenuDialog.dismiss();
				audioMenuDialog = null;

                String filePath = getAnswerAtIndex(position);
				if (filePath != null) {
					if (item == 0) { // listen to sound
						Uri uri = Uri.parse(filePath);
						SoundHelper.playAudio(ReportActivity.this, uri);
					} else if (item == 1) { // delete filePath
						File deletedFile = new File(filePath);
						deletedFile.delete();

						setAnswer(getDetailItemAtRow(audioRow), "");
					} else if (item == 2) { // replace
                        File deletedFile = new File(filePath);
                        deletedFile.delete();

                        setAnswer(getDetailItemAtRow(audioRow), "");

						audioRow = position;

						Intent intent = new Intent(ReportActivity.this, SoundRecordActivity.class);
						startActivityForResult(intent, REQ_CODE_AUDIO);
					}
				}
			}
		});
		if (null != audioMenuDialog) {
			audioMenuDialog.dismiss();
			audioMenuDialog = null;
		}
		audioMenuDialog = alert.show(); 
	}
	
	/**
	 * Question images first go through the download and missing checks; gallery images are read
	 * from ImageHelper. An image with only a thumbnail can just be viewed.
	 */
	private void showImageMenu(final int position, final boolean isDetailPosition, final boolean isSketch) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		String imagePath;
        if (isDetailPosition) {
            if (imageNeedsDownload(position, isSketch)) {
                return;
            }
            if (imageIsMissing(position)) {
                String errMessage = getString(R.string.error_image_missing);
                ToastMaster.showLongCenteredToast(ReportActivity.this, errMessage);
                return;
            }
            imagePath = getAnswerAtIndex(position);
        } else {
            imagePath = imgHelper.getFile(position);
        }

		boolean thumbnailExists = FileUtils.thumbnailExists(imagePath);
		if (thumbnailExists) {
			String image = FileUtils.getImageFilename(imagePath);

			Intent drawIntent = new Intent(this, SketchActivity.class);
			drawIntent.putExtra("request_code", SketchActivity.INTENT_VIEW);
			drawIntent.putExtra("filename", image);
			drawIntent.putExtra("position", position);
			drawIntent.putExtra("isDetail", isDetailPosition);
			drawIntent.putExtra("new_filename", "");
			startActivityForResult(drawIntent, SketchActivity.INTENT_VIEW);
		} else {
			boolean isReadOnly = reportItem.isReadOnlyReport();
			// Read-only reports get only the view entry; editable ones get view, edit, delete and
			// replace at indexes 0 to 3, which the click handler relies on.
			final CharSequence[] items = new CharSequence[(isReadOnly) ? 1 : 4];

			items[0] = getString(R.string.label_view);
			if (!isReadOnly) {
				items[1] = getString(R.string.label_edit);
				items[2] = getString(R.string.label_delete);
				items[3] = getString(R.string.label_replace);
			}

			alert.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					imageMenuDialog.dismiss();
					imageMenuDialog = null;
					if (item == 1) { // 1 = edit
                        String imageFile;
                        if (isDetailPosition) {
							imageFile = FileUtils.getImageFilename(getAnswerAtIndex(position));
                        } else {
                            imageFile = FileUtils.getImageFilename(imgHelper.getFile(position));
                        }

						Intent drawIntent = new Intent(ReportActivity.this, SketchActivity.class);
						drawIntent.putExtra("request_code", SketchActivity.INTENT_EDIT);
						drawIntent.putExtra("filename", imageFile);
						drawIntent.putExtra("position", position);
						drawIntent.putExtra("isDetail", isDetailPosition);
						// The edited image is saved under a newly reserved name, passed as
						// new_filename.
						newSketch = imgHelper.getNewImageFilename();
						drawIntent.putExtra("new_filename", newSketch);
						startActivityForResult(drawIntent, SketchActivity.INTENT_EDIT);
					} else if (item == 2) { // 2 = delete
                        // A question image is removed from ImageHelper, its file deleted and its
                        // answer cleared; a gallery image is only removed from the list and marks
                        // the images dirty.
                        if (isDetailPosition) {
                            Uri myUri = Uri.parse(getAnswerAtIndex(position));
                            imgHelper.removeImage(myUri);

                            File f = new File(FileUtils.getImageFilename(getAnswerAtIndex(position)));
                            f.delete();
                            setAnswer(getDetailItemAtRow(position), "");
                        } else {
                            imgHelper.removeImage(imgHelper.get(position));
                            setImagesDirty(true);
                        }
                        updateReport(false);
                        listView.setSelection(position);
                    } else if (item == 0) { // view
                        String imageFile;
                        if (isDetailPosition) {
							imageFile = FileUtils.getImageFilename(getAnswerAtIndex(position));
                        } else {
                            imageFile = FileUtils.getImageFilename(imgHelper.getFile(position));
                        }
                        Intent drawIntent = new Intent(ReportActivity.this, SketchActivity.class);
                        drawIntent.putExtra("request_code", SketchActivity.INTENT_VIEW);
                        drawIntent.putExtra("filename", imageFile);
                        drawIntent.putExtra("position", position);
                        drawIntent.putExtra("isDetail", isDetailPosition);
                        drawIntent.putExtra("new_filename", "");
                        startActivityForResult(drawIntent, SketchActivity.INTENT_VIEW);
                    } else if (item == 3) { // replace
                        // Photos are replaced through the camera or gallery choices, sketches by
                        // drawing a new one at the same position.
                        if (!isSketch) {
                            showImageOptions(position, isDetailPosition, false, 0);
                        } else {
                            startNewSketch(position, isDetailPosition, -1);
                        }
                    }
                }
            });
			if (null != imageMenuDialog) {
				imageMenuDialog.dismiss();
				imageMenuDialog = null;
			}
			imageMenuDialog = alert.show();
		}
	}
	
	/**
	 * Shows at most a 150 by 150 thumbnail above the answer text, loaded from the image file, or
	 * from the stored thumbnail file when only that exists.
	 */
	public static void putAnswer(String res, ViewHolder holder) {
        String imageFile = FileUtils.getImageFilename(res);
        if (FileUtils.imageFileExists(imageFile)) {
            Bitmap bm = ImageHelper.loadBitmapFromFile(imageFile, 150, 150);
            if (bm != null) {
                Drawable usableDrawable = new BitmapDrawable(CollectApp.getCollectResources(), bm);
                holder.ansButton.setCompoundDrawablesWithIntrinsicBounds
                    (null, usableDrawable, null, null);
            }
        } else if (FileUtils.thumbnailExists(imageFile)) {
        	Drawable usableDrawable = Drawable.createFromPath(FileUtils.getThumbnailFilename(imageFile));

            holder.ansButton.setCompoundDrawablesWithIntrinsicBounds
                (null, usableDrawable, null, null);
        } else {
        	Log.d("ReportDebug", "image file does not exist at " + imageFile);
        }
	}

	/**
	 * The gallery's items are simply their positions; images come from ImageHelper by index.
	 */
	private class ImageAdapter extends BaseAdapter {
		int mGalleryItemBackground;

		/**
		 * The first attribute of the gallery style gives the item background; 0 is used if it is
		 * missing.
		 */
		public ImageAdapter() {
			TypedArray styled =
				obtainStyledAttributes(R.styleable.CollectGallery);
			if (null != styled) {
				        mGalleryItemBackground = styled.getResourceId(0, 0);
				        styled.recycle();
			}
		}

		public int getCount() {
			return imgHelper.getImages().size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Detaches drawable callbacks of the grid children before refreshing; GridView refuses
		 * removeAllViews, so unbindDrawables leaves the children attached.
		 */
		@Override
		public void notifyDataSetChanged() {
			unbindDrawables(imageGallery);
			super.notifyDataSetChanged();
		}

		/**
		 * Thumbnails are loaded at ImageHelper's thumbnail size; a file that cannot be decoded
		 * shows the camera icon.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context ctx = CollectApp.getCollectContext();
			Uri u = imgHelper.get(position);
			int thumbSize = ImageHelper.getThumbnailSize();

			ImageView i;
			if (convertView == null) {
				i = new ImageView(ctx);
			} else {
				i = (ImageView)convertView;
				i.setLayoutParams(new AbsListView.LayoutParams(thumbSize, thumbSize));
			}

			if (u != null) {
				String imagePath = u.getPath();

				Bitmap bm = ImageHelper.loadBitmapFromFile(imagePath, thumbSize, thumbSize);

				i.setLayoutParams(new AbsListView.LayoutParams(thumbSize, thumbSize));

				if (bm != null) {
					i.setImageBitmap(bm);
				} else {
					i.setImageResource(R.drawable.camera);
				}

				i.setScaleType(ImageView.ScaleType.FIT_XY);
				i.setBackgroundResource(mGalleryItemBackground);
			}

			GridView g = (GridView)parent;
			// The grid click listener is set from here; read-only reports go to checkout, editable
			// ones open the image menu for that gallery index.
			g.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
					if (reportItem.isReadOnlyReport()) {
						promptForCheckout();
					} else {
						showImageMenu(arg2, false, false);
					}
				}
			});

			return i;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Precompiled once: the comma splits map coordinates, the underscore is replaced in copy
	 * names.
	 */
	private static final Pattern COMMA_PATTERN = Pattern.compile(",");
	private static final Pattern UNDERBAR_PATTERN = Pattern.compile("_");

	/**
	 * Asks the media store for the file path column of the URI; null means no row came back and
	 * the caller falls back to the URI path.
	 */
	private String getPath(Uri uri) { 
		String[] projection = {MediaStore.Images.Media.DATA};
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (null != cursor && cursor.moveToFirst()) {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			return cursor.getString(column_index);
		}
		return null;
	}

    /**
     * Query and fragment parts are trimmed: "file.JPG?x=1" gives ".jpg", "b.Tar%20x" gives ".tar",
     * a null URL gives "" and a URL with no dot gives null.
     */
    private static String fileExt(String url) {
        if (url == null) {
            return "";
        }
        if (url.contains("?")) {
            url = url.substring(0, url.indexOf('?'));
        }
        if (url.lastIndexOf('.') == -1) {
            return null;
        } else {
            String ext = url.substring(url.lastIndexOf('.'));
            if (ext.contains("%")) {
                ext = ext.substring(0, ext.indexOf('%'));
            }
            if (ext.contains("/")) {
                ext = ext.substring(0, ext.indexOf('/'));
            }
            return ext.toLowerCase();
        }
    }

	/**
	 * Reads three raw text resources and passes them, in this order, to the native initialiser.
	 */
	private void reinitializeLisp() {
		String collectUtilities = FileUtils.readRawTextFile(this, R.raw.collectutilities);
		String forward = FileUtils.readRawTextFile(this, R.raw.forward);
		String match = FileUtils.readRawTextFile(this, R.raw.match);
		NativeInitializeLispSystem(collectUtilities, forward, match);
	}

	/**
	 * Touch listener that turns horizontal flings into onSwipeRight and onSwipeLeft calls, which
	 * the question list overrides.
	 */
	public static class OnSwipeTouchListener implements View.OnTouchListener {

		private final GestureDetector gestureDetector = new GestureDetector(new GestureListener());

		public boolean onTouch(View view, MotionEvent motionEvent) {
			return gestureDetector.onTouchEvent(motionEvent);
		}

		public void onSwipeRight() {
		}

		public void onSwipeLeft() {
		}

		private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

			/**
			 * Returning true for the down event lets the detector keep tracking the gesture so
			 * onFling can fire.
			 */
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (e1 == null || e2 == null) {
					return false;
				}
				float diffX = e2.getX() - e1.getX();
				float diffY = e2.getY() - e1.getY();
				// With the shared thresholds, a 250-pixel move right with 40 pixels of vertical
				// drift at 600 pixels per second counts as a right swipe; the event is never
				// consumed.
				if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD && Math.abs(diffX) > Math.abs(diffY)) {
					if (diffX > 0) {
						onSwipeRight();
					} else {
						onSwipeLeft();
					}
				}
				return false;
			}

		}

	}

	/**
	 * Feeds touches the activity receives to swipeDetector, then lets the activity handle them as
	 * usual.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		swipeDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	/**
	 * Also requires horizontal speed to exceed vertical speed; exceptions, such as a missing first
	 * event, are caught and count as no swipe.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean result = false;
		try {
			float diffX = e2.getX() - e1.getX();
			float diffY = e2.getY() - e1.getY();
			if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD && Math.abs(diffX) > Math.abs(diffY)
					&& Math.abs(velocityX) > Math.abs(velocityY)) {
				if (diffX > 0) {
					result = true;
					nextCategory();
				} else {
					result = true;
					previousCategory();
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return result;
	}


	@Override
	public void onLongPress(MotionEvent arg0) {
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	/**
	 * Negative identifiers are the header pseudo-questions; positive ones go through setAnswer,
	 * and a rejected answer shows the error and returns false.
	 */
	@Override
	public boolean onAnswer(String answerText, int identifier) {
		boolean okay = true;
		if (reportItem == null) return okay;
		if (identifier < 0) {
			switch (identifier) {
			case -3:
				reportItem.getOpArea().setValue(answerText);
				reportItem.autoSaveOparea(answerText);
				setHeaderDirty(true);
				updateDetailList(false, false);
				break;
			case -2:
				reportItem.getLocType().setValue(answerText);
				reportItem.autoSaveLocType(answerText);
				setHeaderDirty(true);
				updateDetailList(false, false);
				break;
			case -1:
				reportItem.getSubject().setValue(answerText);
				reportItem.autoSaveSubject(answerText);
				setHeaderDirty(true);
				updateDetailList(false, false);
				break;
			default:
				Log.d("ReportDebug", "ReportActivity.onAnswer - and identifier was: " + identifier);
				break;
			}
		} else {
			String answerRet = "";
			if (answerText != null) {
				answerRet = setAnswer(identifier, answerText);
			}
			if (!"".equals(answerRet)) {
				displayErrorMessage(answerRet, false);
				okay = false;
			}
		}
		return okay;
	}

	// Deliberately throws a NullPointerException; not called anywhere.
	private void fakeACrash() {
		Object obj = null;
		obj.toString();
	}

	/**
	 * Downloads one missing image in the background through reportHelper and, on success, reopens
	 * the image menu for that question row.
	 */
	private class DownloadImage extends AsyncTask<Void, Void, String>  {

		Context context;
		ProgressDialog progressDialog;
		String ImageFile;
		int detailPos;
        boolean isSketch;

		public DownloadImage(Context context, String ImageFile, int detailPos, boolean isSketch) {
			this.context = context;
			this.ImageFile = ImageFile;
			this.detailPos = detailPos;
            this.isSketch = isSketch;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context.getString(R.string.progress_image_download_start));
			progressDialog.show();
		}
		@Override
		protected String doInBackground(Void... params) {
			// The media GUID is derived from the image file name by FileUtils.
			String imgGuid = FileUtils.getImageMediaGuid(ImageFile);
			return reportHelper.downloadImage(imgGuid);
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();

			// Null or empty means success: the report is refreshed and the menu shown again; any
			// text is shown as the error.
			if (null == result || result.isEmpty()) {
				updateReport(false);
				ToastMaster.showLongToast(context, context.getString(R.string.progress_image_download_done));
                showImageMenu(detailPos, true, isSketch);
			} else {
				ToastMaster.showShortToast(context, result);
			}
			context = null;
			progressDialog = null;
		}
	}

    /**
     * Shows the error dialog for ERROR_BROADCAST intents using the context it was built with;
     * cleanup clears it after unregistering.
     */
    private class CEEMessageReceiver extends BroadcastReceiver {

        Context mContext;

        CEEMessageReceiver(Context ctx) {
            mContext = ctx;
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null && action.equals(ERROR_BROADCAST)) {
                    String errorText = intent.getStringExtra(Intent.EXTRA_TEXT);
                    showCEEErrorDialog(mContext, errorText);
                }
            }
        }

        void clearContext() {
            mContext = null;
        }
    }

	/**
	 * Progress and message text carried by UPDATE messages to messageHandler.
	 */
	static protected final class WorkerArgs {
		public int progress;
		public String message;
	}

	/**
	 * Resolved from the native libraries loaded in the static block; reinitializeLisp supplies its
	 * three script texts.
	 */
	public native void NativeInitializeLispSystem(String collectUtilities, String forward, String match);
}

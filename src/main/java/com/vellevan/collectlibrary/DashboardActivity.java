/*
 * Runs the app's main screen. On creation it reads three raw text resources and passes them to a
 * native initializer on a background thread. It then sets the theme and title, optionally launches
 * Login, shows dashboard page 0 and builds two navigation drawers. Pages are fragments swapped
 * into one container by setCurrentPage, which pushes each page number onto pageStack; the back key
 * and onBackPressed read and pop that stack. Choosing a city goes from the options menu through a
 * lookup dialog to ProgramHelper.refresh, whose callbacks post START, UPDATE and FINISH messages
 * to messageHandler, which drives a progress dialog. A timer restarts MessageService whenever it
 * is not running, and a receiver turns message broadcasts into toasts.
 */
package com.vellevan.collectlibrary;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.google.analytics.tracking.android.EasyTracker;
import com.vellevan.collectlibrary.AddTab.WorkerArgs;
import com.vellevan.collectlibrary.DashboardFragment.DashboardPageChanger;
import com.vellevan.collectlibrary.controls.AmazingListView;
import com.vellevan.collectlibrary.controls.DeviceNameDialog;
import com.vellevan.collectlibrary.controls.ErrorDialog;
import com.vellevan.collectlibrary.controls.ExitDialog;
import com.vellevan.collectlibrary.controls.LookupDialog;
import com.vellevan.collectlibrary.controls.LookupItem;
import com.vellevan.collectlibrary.helpers.AppHelper;
import com.vellevan.collectlibrary.helpers.AssessmentHelper;
import com.vellevan.collectlibrary.helpers.DeviceHelper;
import com.vellevan.collectlibrary.helpers.DeviceHelper.OnRegisterDoneListener;
import com.vellevan.collectlibrary.helpers.LauncherIcon;
import com.vellevan.collectlibrary.helpers.MGRSHelper;
import com.vellevan.collectlibrary.helpers.MessageHelper;
import com.vellevan.collectlibrary.helpers.MessageService;
import com.vellevan.collectlibrary.helpers.NotificationHelper;
import com.vellevan.collectlibrary.helpers.ProgramHelper;
import com.vellevan.collectlibrary.helpers.ProgramHelper.OnProgramRefreshListener;
import com.vellevan.collectlibrary.helpers.ProgramItem;
import com.vellevan.collectlibrary.helpers.ReportHelper;
import com.vellevan.collectlibrary.helpers.ResourceHelper;
import com.vellevan.collectlibrary.helpers.SingletonAssessmentHelper;
import com.vellevan.collectlibrary.helpers.ToastMaster;
import com.vellevan.collectlibrary.helpers.UserHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * This is the view of the main dashboard.
 */
public class DashboardActivity extends ActionBarActivity implements OnItemClickListener, DeviceNameDialog.OnDeviceNameEventListener, DashboardPageChanger,
        OnRegisterDoneListener {

	static {
		// Both libraries load once, when the class is first initialized and before any instance
		// exists; if either fails to load, System.loadLibrary throws UnsatisfiedLinkError and the
		// activity class cannot be used.
		System.loadLibrary("gnustl_shared");
		System.loadLibrary("ceelib");
	}
	/**
	 * The int value of this extra names a dashboard page; onItemClick switches to that page
	 * instead of starting the intent's activity.
	 */
	public static final String INTENT_EXTRA_PAGE = "currentPage";
	/**
	 * When this is true on a fresh creation, onCreate starts Login and then stores false back into
	 * the activity's own intent.
	 */
	public static final String INTENT_EXTRA_LOGIN = "login";
	/**
	 * Used both for the Login launch and for drawer rows that carry a "request_code" extra;
	 * onActivityResult takes no action for it.
	 */
	private final static int LOGIN_REQ_CODE = 1;

	/**
	 * The same id is passed to showDialog, onCreateDialog and removeDialog to identify the city
	 * lookup dialog.
	 */
	private static final int CITY_DIALOG_ID = 67;
	/**
	 * History of shown page numbers: setCurrentPage pushes, and onBackPressed pops only while more
	 * than one entry remains. The bottom entry is the 0 pushed in onCreate, so peek never meets an
	 * empty stack.
	 */
	private Stack<Integer> pageStack;
	private DeviceHelper deviceHelper;
	private LookupDialog cityDlg;
	private DeviceNameDialog devNameDlg;
	private MessageHelper msgHelper;

	private SharedPreferences prefs;
	/**
	 * Set once per instance and read only by toString, so different instances can be told apart in
	 * logs.
	 */
	private final String uuid;
	private Timer timer;
	/**
	 * Read by each timer tick; onDestroy sets it so that later ticks skip the service check.
	 */
	private boolean timer_cancelled = false;

	private ToastReceiver toastListener;
	private AssessmentHelper asmntHelper = null;
	/**
	 * Stays -1 until onCreate calls setCurrentPage(0).
	 */
	private int currentPage = -1;

	private DrawerLayout mDrawerLayout;
	private AmazingListView mLeftDrawerList, mRightDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private SectionNavigationAdapter leftDrawerAdapter, rightDrawerAdapter;
	public CharSequence mTitle, mDrawerTitle;

	private ProgramHelper progHelper;
	private ArrayList<ProgramItem> programs;
	private ProgressDialog waitDialog;
	private ProgressDialog refreshDialog;

	/**
	 * These three hold resource text only until the native initializer thread finishes and blanks
	 * them.
	 */
	private String file1;
	private String file2;
	private String file3;
	// used with the dialog box for a refresh action
	private Handler messageHandler;
	/**
	 * Latest progress state recorded by messageHandler; it is set on START and UPDATE and is null
	 * after FINISH.
	 */
	private WorkerArgs lastMessage;
	final static String TITLE = "Title";
	final static String EXTRA_MAP = "map";

	/**
	 * Values for Message.what that messageHandler switches on.
	 */
	protected static final int START = 0;
	protected static final int UPDATE = 1;
	protected static final int FINISH = 2;

	/**
	 * A new random UUID is generated for every activity instance, including each recreation.
	 */
	public DashboardActivity() {
		uuid = UUID.randomUUID().toString();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Set before super.onCreate and cleared in onDestroy, so the flag is true for the whole
		// life of the activity.
		isDashboardRunning = true;
		super.onCreate(savedInstanceState);

		// set theme, before setting the content view
		int themeId = R.style.LightTheme;
		// The theme must be applied before setContentView so that the inflated layout resolves its
		// attributes against it.
		setTheme(themeId);

		// this loads the initial UI in here (dashboard.xml)
		setContentView(R.layout.dashboard);

		// These files are read on the main thread. readRawTextFile returns null on an IOException,
		// and that null is then passed to the native call.
		file1 = readRawTextFile(this, R.raw.collectutilities);
		file2 = readRawTextFile(this, R.raw.forward);
		file3 = readRawTextFile(this, R.raw.match);

		// onCreate does not wait for this thread. Once the native call returns, the fields are
		// blanked so the activity stops holding the file text.
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				NativeInitializeLispSystem(file1, file2, file3);
				file1 = "";
				file2 = "";
				file3 = "";
			}
		});
		thread.start();

		Bundle exts;

		// The title comes from the TITLE extra when present and otherwise from the activity title;
		// mTitle and mDrawerTitle start out equal.
		if (getIntent() != null) {
			exts = getIntent().getExtras();
		} else {
			exts = null;
		}

		if (exts != null) {
			if (exts.containsKey(TITLE)) {
				mTitle = mDrawerTitle = exts.getString(TITLE);
			} else {
				mTitle = mDrawerTitle = getTitle();
			}
		} else {
			mTitle = mDrawerTitle = getTitle();
		}

		// The current theme must supply an action bar, because the result is used without a null
		// check.
		final ActionBar ab = getSupportActionBar();
		ab.setTitle(mTitle);

		pageStack = new Stack<Integer>();
		timer = new Timer();

		// Determine theme and set appropriately
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Only an exact match with theme_light chooses the light theme. Anything else, including
		// no stored value, chooses dark. An empty value also writes theme_dark back, so later
		// launches find an explicit setting.
		String currentTheme = prefs.getString("theme_preference", "");

		if (getString(R.string.theme_light).equals(currentTheme)) {
			getApplication().setTheme(R.style.LightTheme);
		} else {
			getApplication().setTheme(R.style.BlackTheme);
			if ("".equals(currentTheme)) {
				currentTheme = getString(R.string.theme_dark);
				final Editor edit = prefs.edit();
				edit.putString("theme_preference", currentTheme);
				edit.commit();
			}

		}

		// The stored version is rewritten when it is absent, empty or different from
		// DeviceHelper.RDMSVersion. The null test comes first, so equals is never called on null.
		final String versionPref = prefs.getString("versionPref", null);
		if (null == versionPref || versionPref.equals("") || !versionPref.equals(DeviceHelper.RDMSVersion)) {
			final Editor edit = prefs.edit();
			edit.putString("versionPref", DeviceHelper.RDMSVersion);
			edit.commit();
		}

		// The return value is discarded; the call only makes sure the singleton exists.
		MGRSHelper.getInstance();
		msgHelper = MessageHelper.getInstance();

		// The login check runs only on a fresh start, not when the activity is recreated with
		// saved state.
		if (savedInstanceState == null) {
			// set login on launching the application
			final Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// getBoolean yields false when the key is missing, so Login starts only for an
				// explicit true.
				final Boolean login = extras.getBoolean("login");
				if (login) {
					startActivityForResult(new Intent(this, Login.class), DashboardActivity.LOGIN_REQ_CODE);
					getIntent().putExtra(INTENT_EXTRA_LOGIN, false);
				}
			}
		}

		asmntHelper = new AssessmentHelper();
		// This pushes the first page onto pageStack, which lets the back key on that page prompt
		// to exit.
		setCurrentPage(0);

		buildMenuDrawers();

		deviceHelper = new DeviceHelper();
		deviceHelper.setOnRegisterDoneListener(this);
		deviceHelper.getUsersNew();

		// The receiver is registered here and unregistered in onDestroy; the filter admits only
		// the message action that ToastReceiver checks.
		toastListener = new ToastReceiver(this);
		final IntentFilter filter = new IntentFilter();
		filter.addAction("com.vellevan.rdmscollect.MSG");

		registerReceiver(toastListener, filter);

		// Start the MessageService if it isn't running already.
		if (!isServiceRunning()) {
			startMessageService();

			// Broadcast the message rate
			final Intent broadcastIntent = new Intent();
			// This broadcast sends the message interval to any receiver of the rate action, as a
			// string that defaults to "60".
			broadcastIntent.setAction("com.vellevan.rdmscollect.intent.action.RATE_RECEIVER");
			broadcastIntent.addCategory("android.intent.category.DEFAULT");

			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(DashboardActivity.this);
			String intervalStr = prefs.getString("message_preference", "60");
			if (intervalStr == null) {
				prefs.edit().putString("message_preference", "60").commit();
			}
			broadcastIntent.putExtra("rate", preferences.getString("message_preference", "60"));
			sendBroadcast(broadcastIntent);
		}

		// The first tick runs with no delay and later ticks every 120000 ms (two minutes). Each
		// tick starts a new thread, so the service lookup runs neither on the timer thread nor on
		// the UI thread.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if (!timer_cancelled) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (!isServiceRunning()) {
								startMessageService();
							}
						}
					}).start();
				}
			}
		}, 0, 120000);

		// The list starts empty; onProgramsDone refills it, or it is replaced further down when
		// ProgramHelper already has programs.
		programs = new ArrayList<ProgramItem>();

		// Set-up handler to receive update events from the thread that handles
		// the program refresh.

		messageHandler = new Handler() {
			// The Handler is created during onCreate, so it runs on the main looper. Progress
			// dialogs are therefore created and changed on the UI thread, whatever thread the
			// refresh callbacks use.
			@Override
			public void handleMessage(final Message msg) {
				final WorkerArgs msgObj = (WorkerArgs) msg.obj;

				switch (msg.what) {

					// START builds a horizontal progress dialog from 0 to 100 that the user cannot
					// cancel; the city dialog sends it just before a refresh begins.
					case START:
						refreshDialog = new ProgressDialog(DashboardActivity.this);
						refreshDialog.setCancelable(false);
						refreshDialog.setMessage(getString(R.string.progress_loading));
						refreshDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						refreshDialog.setMax(100);
						refreshDialog.setProgress(0);
						refreshDialog.show();
						lastMessage = new WorkerArgs();
						lastMessage.progress = 0;
						lastMessage.message = getString(R.string.progress_loading);
						break;

					case UPDATE:
						// An UPDATE without a payload is ignored. If the dialog is already gone,
						// lastMessage is still updated.
						if (msgObj != null) {
							try {
								if (refreshDialog != null) {
									refreshDialog.setMessage(msgObj.message);
									refreshDialog.setProgress(msgObj.progress);
								}
								lastMessage = msgObj;
							} catch (final Exception e) {
								e.printStackTrace();
							}
						}
						break;

					// FINISH dismisses the dialog and drops the reference, so a later START always
					// builds a fresh one.
					case FINISH:
						if (refreshDialog != null) {
							refreshDialog.dismiss();
							refreshDialog = null;
						}
						lastMessage = null;
						break;
				}
			}
		};

		NotificationHelper.loadAlerts();
		progHelper = new ProgramHelper();
		asmntHelper = new AssessmentHelper();

		// This listener serves both program fetches, the one in onCreate and the one from the city
		// menu, and first closes whichever wait dialog is showing.
		progHelper.setOnProgramsDoneListener(new ProgramHelper.OnProgramsDoneListener() {
			@Override
			public void onProgramsDone(final boolean result) {
				if (null != waitDialog) {
					waitDialog.dismiss();
					waitDialog = null;
				}

				if (result) {
					programs.clear();
					programs.addAll(progHelper.getProgramList());

					if (programs == null || programs.isEmpty()) {
						final Builder builder = new AlertDialog.Builder(DashboardActivity.this).setPositiveButton(DashboardActivity.this.getString(R.string.label_ok), null)
								.setTitle(DashboardActivity.this.getString(R.string.label_error)).setMessage(DashboardActivity.this.getString(R.string.error_no_prog_data));

						final AlertDialog ad = builder.create();
						ad.show();
					}
				} else {
					String text;
					// An empty error string selects the plain retry message. A string such as
					// "timeout" is formatted into error_progs_update instead.
					if ("".equals(progHelper.getLastGetProgError())) {
						text = DashboardActivity.this.getString(R.string.error_progs_update_retry);
					} else {
						text = DashboardActivity.this.getString(R.string.error_progs_update, progHelper.getLastGetProgError());
					}

					final Builder builder = new AlertDialog.Builder(DashboardActivity.this).setPositiveButton(DashboardActivity.this.getString(R.string.label_ok), null)
							.setTitle(DashboardActivity.this.getString(R.string.label_error)).setMessage(text);

					final AlertDialog ad = builder.create();
					ad.show();
				}
			}
		});

		// Each progress callback is wrapped in an UPDATE message, so the dialog changes only
		// through messageHandler.
		progHelper.setOnProgramRefreshListener(new OnProgramRefreshListener() {

			@Override
			public void onRefreshUpdate(final String message, final int progress) {
				try {
					final WorkerArgs wArgs = new WorkerArgs();
					wArgs.message = message;
					wArgs.progress = progress;

					final Message msg = new Message();
					msg.obj = wArgs;
					msg.what = UPDATE;
					messageHandler.sendMessage(msg);
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onProgramRefreshDone(final int programId, final int previousProgId, final boolean result, final String errMessage) {
				// FINISH is sent before the result is checked, so the progress dialog closes on
				// success and on failure alike.
				final Message msg = new Message();
				msg.what = FINISH;
				messageHandler.sendMessage(msg);
				// On success, the current user's report files are deleted, the chosen program
				// becomes current, config content is reloaded and the dashboard returns to page 0.
				if (result) {
					ReportHelper.deleteUserFiles(UserHelper.getCurrentUsername());
					ProgramHelper.setCurrentProgram(programId);
					AppHelper.reloadConfigContent();
					setCurrentPage(0);
					final CharSequence text = getString(R.string.progress_update_complete);
					ToastMaster.showShortToast(DashboardActivity.this, text);
				} else {
					// An auth failure on the program that is already current purges its
					// assessments and leaves the current program unchanged. Any other failure
					// switches back to previousProgId. Both paths then restore the assessment list
					// backed up by the city dialog.
					if (errMessage.equals(getString(R.string.error_program_auth_failure))) {
						if (progHelper.getCurrentProgramId() == programId) {
							asmntHelper.purgeAssessments();
						}
					} else {
						ProgramHelper.setCurrentProgram(previousProgId);
					}
					asmntHelper.recoverAssessmentList(SingletonAssessmentHelper.getInstance().getbackupAssessmentList());
					ErrorDialog.displayErrorDialog(DashboardActivity.this, errMessage, getString(R.string.error_refresh_failed));
				}
			}
		});

		// When ProgramHelper holds no programs, a fetch starts behind a wait dialog that
		// onProgramsDone dismisses. Otherwise the loaded list is used directly.
		if (progHelper.getProgramList().size() == 0) {
			waitDialog = new ProgressDialog(this);
			waitDialog.setMessage(this.getString(R.string.progress_please_wait));
			waitDialog.setCancelable(false);
			waitDialog.show();
			progHelper.getPrograms();
		} else {
			programs = progHelper.getProgramList();
		}
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		// mDrawerToggle must already exist here, which buildMenuDrawers in onCreate ensures.
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		boolean handled;

		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			// The drawer toggle gets the event first, so a tap on the home icon never reaches the
			// menu-item checks.
			handled = true;
		} else {

			final int itemId = item.getItemId();
			if (itemId == R.id.city_menu_item) {

				// With no programs loaded, the city item fetches them again behind a wait dialog
				// instead of opening an empty lookup.
				if (programs == null || programs.size() == 0) {
					// try again
					waitDialog = new ProgressDialog(this);
					waitDialog.setMessage(this.getString(R.string.progress_please_wait));
					waitDialog.setCancelable(false);
					waitDialog.show();
					progHelper.getPrograms();
				} else {
					showDialog(CITY_DIALOG_ID);
				}

				handled = true;
			} else if (itemId == R.id.prefs && mDrawerLayout != null) {
				// The prefs item toggles the right drawer.
				if (mDrawerLayout.isDrawerOpen(mRightDrawerList)) {
					mDrawerLayout.closeDrawer(mRightDrawerList);
				} else {
					mDrawerLayout.openDrawer(mRightDrawerList);
				}
				handled = true;
			} else {
				handled = super.onOptionsItemSelected(item);
			}
		}

		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		// The city menu is inflated only when the app options enable it; the collect menu is
		// always inflated.
		if (AppHelper.appInfo.appOptions.showCityMenu) {
			inflater.inflate(R.menu.city_menu, menu);
		}
		inflater.inflate(R.menu.collect_menu, menu);
		return true;
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dlg;
		switch (id) {
			case CITY_DIALOG_ID:

				// One lookup row is built per program name, each with an empty value, from the
				// programs list as it is when the dialog is created.
				final List<LookupItem> luItems = new ArrayList<LookupItem>();

				for (final ProgramItem pi : programs) {
					final LookupItem li = new LookupItem(pi.getProgramName(), "");
					luItems.add(li);
				}

				cityDlg = new LookupDialog(this, getString(R.string.label_select_city), luItems, "", new LookupDialog.OnAnswerEventListener() {
					@Override
					public void answerEvent(final String answer) {
						if (answer != null) {
							// The answer is matched by name and the first match wins, so duplicate
							// names resolve to the earlier program. A progId of -1 means no match,
							// and then nothing is refreshed.
							int progId = -1;
							for (final ProgramItem item : programs) {
								if (answer.equals(item.getProgramName())) {
									progId = item.programId;
									break;
								}
							}
							if (progId >= 0) {
								// START is sent first, then the current assessments are copied to
								// the singleton backup and cleared, and only then does the refresh
								// begin. The failure path in onProgramRefreshDone restores from
								// that backup.
								final Message msg = new Message();
								msg.what = START;
								messageHandler.sendMessage(msg);
								SingletonAssessmentHelper.getInstance().clearbackupAssessmentList();
								SingletonAssessmentHelper.getInstance().setbackupAssessmentList(asmntHelper.getAssessmentList());

								asmntHelper.clearAssessmentList();
								progHelper.refresh(progId);
							}
						}
						// Removing the dialog makes the next showDialog call onCreateDialog again,
						// so the rows follow the current programs list.
						removeDialog(DashboardActivity.CITY_DIALOG_ID);
						cityDlg = null;
					}
				});

				dlg = cityDlg;
				break;

			default:
				dlg = null;
		}

		return dlg;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onPause and onResume tell CollectApp when this activity leaves and returns to the
		// foreground.
		CollectApp.activityPaused();
	}

	@Override
	protected void onResume() {
		super.onResume();

		CollectApp.activityResumed();

	}

	@Override
	public View onCreateView(final String name, final Context context, final AttributeSet attrs) {

		// Before the inflater builds a fragment tag, the whole back stack is popped and any
		// fragment already in fragment_dashboard is removed. executePendingTransactions makes that
		// removal finish before the tag is inflated.
		if ("fragment".equals(name)) {
			final FragmentManager man = getSupportFragmentManager();

			if (man != null) {

				man.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

				Fragment currentFragment;

				currentFragment = man.findFragmentById(R.id.fragment_dashboard);

				if (currentFragment != null) {
					final FragmentTransaction trans = man.beginTransaction();
					trans.remove(currentFragment);
					trans.commit();
					man.executePendingTransactions();
				}
			}
		}
		return super.onCreateView(name, context, attrs);
	}

	@Override
	public void setCurrentPage(final int curPage) {
		// A page with no icon list falls back to 0. For example, setCurrentPage(5) with no icons
		// for page 5 shows page 0 and pushes 0.
		final ArrayList<LauncherIcon> iconList = AppHelper.getIconList(curPage);

		// if iconList is null, go back to Dashboard
		if (null == iconList) {
			currentPage = 0;
		} else {
			currentPage = curPage;
		}

		final Bundle args = new Bundle();
		args.putInt("index", currentPage);
		// Every call pushes a value, including fallbacks, so pageStack can hold repeated zeros.
		pageStack.push(currentPage);
		// The fragment tag is the decimal page number, for example "3".
		final String tag = String.format("%d", currentPage);

		final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_dashboard);

		// The first page is added. Later pages replace it, and only non-zero pages get slide
		// animations and a back-stack entry, so going back never leaves page 0 through the
		// fragment stack.
		if (null == fragment) {
			final Fragment newFragment = AppHelper.getFragment(currentPage);
			final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.fragment_dashboard, newFragment, tag);
			transaction.commit();
		} else {
			final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			final Fragment replacement = AppHelper.getFragment(currentPage);
			if (currentPage != 0) {
				transaction.setCustomAnimations(R.anim.right_slide_out, R.anim.left_slide_in, R.anim.left_slide_out, R.anim.right_slide_in);
			}
			transaction.replace(R.id.fragment_dashboard, replacement, tag);
			if (currentPage != 0) {
				transaction.addToBackStack(null);
			}

			transaction.commit();
		}

		// The title changes only when the page has a non-empty title string; otherwise the
		// previous title stays.
		final String titleString = AppHelper.getTitleString(currentPage);
		if (titleString != null && !titleString.isEmpty()) {
			mTitle = titleString;
			mDrawerTitle = titleString;

			getSupportActionBar().setTitle(mTitle);
		}

	}

	private void buildMenuDrawers() {

		// This must run after setContentView, because it looks up the drawer views, and before
		// onPostCreate, which syncs mDrawerToggle.
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// set up the drawer toggle
		mDrawerToggle = new ActionBarDrawerToggle(DashboardActivity.this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
			@Override
			public void onDrawerClosed(final View drawerView) {
				// Only the left drawer changes the title on close; closing the right drawer leaves
				// the action bar as it is.
				if (drawerView.equals(mLeftDrawerList)) {
					getSupportActionBar().setTitle(mTitle);
					supportInvalidateOptionsMenu(); // creates call to
					// onPrepareOptionsMenu()
					mDrawerToggle.syncState();
				}
			}

			@Override
			public void onDrawerOpened(final View drawerView) {
				// Opening either drawer closes the other, so after any open event only one drawer
				// is showing.
				if (drawerView.equals(mLeftDrawerList)) {
					getSupportActionBar().setTitle(mDrawerTitle);
					supportInvalidateOptionsMenu(); // creates call to
					// onPrepareOptionsMenu()
					if (mDrawerLayout.isDrawerOpen(mRightDrawerList)) {
						mDrawerLayout.closeDrawer(mRightDrawerList);
					}
					mDrawerToggle.syncState();
				} else {
					if (mDrawerLayout.isDrawerOpen(mLeftDrawerList)) {
						mDrawerLayout.closeDrawer(mLeftDrawerList);
					}
				}
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		// set up the drawers' list views with items and click listeners
		mLeftDrawerList = (AmazingListView) findViewById(R.id.left_drawer);
		// Both drawers share DrawerItemClickListener; only the left one has a pinned section
		// header.
		mLeftDrawerList.setAdapter(leftDrawerAdapter = new SectionNavigationAdapter(AppHelper.buildMenu(this)));
		mLeftDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		mLeftDrawerList.setPinnedHeaderView(LayoutInflater.from(this).inflate(R.layout.item_nav_header, mLeftDrawerList, false));

		mRightDrawerList = (AmazingListView) findViewById(R.id.right_drawer);
		mRightDrawerList.setAdapter(rightDrawerAdapter = new SectionNavigationAdapter(AppHelper.buildPrefsMenu(this)));
		mRightDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// Make left side drawable accessible to us
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Together with setDisplayHomeAsUpEnabled, this makes the home icon a tap target that
		// mDrawerToggle handles.
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	/**
	 * Uses reflection to read the static int field named resourceName from class c, for example
	 * getId("dashboard", R.layout.class). Any failure, such as a missing field or a field that is
	 * not an int, is rethrown as a RuntimeException that names both arguments.
	 */
	public static int getId(final String resourceName, final Class<?> c) {
		try {
			final Field idField = c.getDeclaredField(resourceName);
			return idField.getInt(idField);
		} catch (final Exception e) {
			throw new RuntimeException("No resource ID found for: " + resourceName + " / " + c, e);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics start and stop calls are paired in onStart and onStop.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i("stop", "pof1");
		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * Recursively clears background drawable callbacks, then removes the children of each
	 * ViewGroup. AdapterView is skipped because its removeAllViews throws
	 * UnsupportedOperationException.
	 */
	private void unbindDrawables(final View view) {
		if (view != null) {

			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}

			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}

				if (!(view instanceof AdapterView)) {
					((ViewGroup) view).removeAllViews();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Teardown order: close the device dialog, stop MessageService through the app context,
		// shut down resources, release tabhost drawables, clear the running flag, unregister the
		// receiver, clear the user database and stop timer ticks. System.exit then ends the
		// process, including the Timer thread.
		super.onDestroy();

		if (devNameDlg != null) {
			devNameDlg.setListener(null);
			devNameDlg.dismiss();
			devNameDlg = null;
		}

		final Context ctx = CollectApp.getCollectContext();

		final Intent msgIntent = new Intent(ctx, MessageService.class);
		ctx.stopService(msgIntent);

		ResourceHelper.shutdown();
		// findViewById can return null here, and unbindDrawables returns at once for null.
		unbindDrawables(findViewById(android.R.id.tabhost));

		isDashboardRunning = false;

		unregisterReceiver(toastListener);
		toastListener = null;

		UserHelper.clearUserDB();

		timer_cancelled = true;

		System.exit(0);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean handled;

		// Only the first back press, with a repeat count of 0, is checked. On page 0 it asks to
		// exit and consumes the key; on other pages the default handling reaches onBackPressed,
		// which pops the stack.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			if (pageStack.peek() == 0) {
				ExitDialog.promptForExit(this);
				handled = true;
			} else {
				handled = super.onKeyDown(keyCode, event);
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {

		// The icon is looked up by the page on top of pageStack and the clicked position. An
		// intent with a page extra switches pages; any other intent starts its activity.
		if (AppHelper.ICONS.get(pageStack.peek()).get(position).intent.hasExtra(DashboardActivity.INTENT_EXTRA_PAGE)) {
			final Bundle extras = AppHelper.ICONS.get(pageStack.peek()).get(position).intent.getExtras();
			if (extras != null) {
				final int page = extras.getInt(DashboardActivity.INTENT_EXTRA_PAGE);
				setCurrentPage(page);
			}
		} else {
			startActivity(AppHelper.ICONS.get(pageStack.peek()).get(position).intent);
		}

	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// for handling other activity returns, if needed use a switch statement
		if (requestCode == SettingsActivity.REQUEST_CODE_SETTINGS && resultCode == 1) {
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {

		// call function if device tilts/rotates
		mDrawerToggle.onConfigurationChanged(newConfig);

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// For example, [0, 2, 4] becomes [0, 2] after back, while [0] stays as it is, so peek
		// always has a value.
		if (pageStack.size() > 1) {
			pageStack.pop();
		}
	}

	/**
	 * Scans the running services for the fully qualified MessageService class name. It is called
	 * from onCreate and from the timer's worker threads.
	 */
	private boolean isServiceRunning() {

		boolean running = false;

		final ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (final RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.vellevan.collectlibrary.helpers.MessageService".equals(service.service.getClassName())) {
				running = true;
				break;
			}
		}

		return running;
	}

	/**
	 * The rate from preferences goes in the intent as a string, falling back to "60" if the stored
	 * value is null.
	 */
	private void startMessageService() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		String rate = prefs.getString("message_preference", "60");

		if (null == rate) {
			prefs.edit().putString("message_preference", "60").commit();
			rate = "60";
		}

		final Intent i = new Intent(this, MessageService.class);
		i.putExtra("rate", rate);
		startService(i);
	}

	@Override
	public void onRegisterDone(final boolean result) {
		if (devNameDlg != null) {
			devNameDlg.setListener(null);
			devNameDlg.dismiss();
			devNameDlg = null;
		}
	}

	@SuppressWarnings("unused")
	private void showDeviceDialog() {
		// The dialog cannot be cancelled, so it closes only through registration (onRegisterDone)
		// or its own close path (deviceNameDialogClosed).
		devNameDlg = new DeviceNameDialog(DashboardActivity.this, "", false, deviceHelper);
		devNameDlg.setListener(this);
		devNameDlg.setCancelable(false);
		devNameDlg.show();
	}

	@Override
	public void deviceNameDialogClosed() {
		// The dialog has already closed, so only the listener and the reference are dropped, with
		// no dismiss call.
		if (devNameDlg != null) {
			devNameDlg.setListener(null);
			devNameDlg = null;
		}
	}

	// Read a raw file into a Java string.
	public static String readRawTextFile(final Context ctx, final int resId) {
		// Reads line by line and appends '\n' after every line, so "a\r\nb" becomes "a\nb\n". An
		// IOException returns null rather than partial text.
		final InputStream inputStream = ctx.getResources().openRawResource(resId);

		final InputStreamReader inputreader = new InputStreamReader(inputStream);
		final BufferedReader buffreader = new BufferedReader(inputreader);
		String line;
		final StringBuilder text = new StringBuilder();

		try {
			while (true) {
				line = buffreader.readLine();
				if (line == null) {
					break;
				} else {
					text.append(line);
					text.append('\n');
				}
			}
		} catch (final IOException e) {
			Log.i("IOException", "sav");
			return null;
		}

		return text.toString();
	}

	@Override
	public String toString() {
		return "DashboardActivity " + uuid;
	}

	private class ToastReceiver extends BroadcastReceiver {

		/**
		 * Toasts use the context given at construction, which is the activity, not the context
		 * passed to onReceive.
		 */
		Context mContext;

		ToastReceiver(final Context ctx) {
			mContext = ctx;
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {

			// The action is checked again even though the filter admits only this action; the
			// EXTRA_TEXT value is shown as a long centered toast.
			if ("com.vellevan.rdmscollect.MSG".equals(intent.getAction())) {
				final String text = intent.getStringExtra(Intent.EXTRA_TEXT);
				ToastMaster.showLongCenteredToast(mContext, text);
			}
		}
	}

	public class MyDataObject {
		public int currentTab;
		public boolean showLogin;
	}

	/**
	 * Implemented in the libraries loaded by the static block; onCreate calls it once, from a
	 * background thread.
	 */
	public native void NativeInitializeLispSystem(String file1, String file2, String file3);

	private class DrawerItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
			// The adapter comes from the parent view, so one listener instance works for whichever
			// drawer was tapped.
			final SectionNavigationAdapter adapter = (SectionNavigationAdapter) parent.getAdapter();
			final LauncherIcon li = adapter.getItem(position);

			// A row with a null intent is the exit row. A "request_code" extra starts the intent
			// with LOGIN_REQ_CODE, and a "prefsIntent" extra starts it with REQUEST_CODE_SETTINGS. The
			// drawers close after any click.
			if (li.intent == null) {
				// this is the exit row, show dialog
				ExitDialog.promptForExit(DashboardActivity.this);
			} else if (li.intent.hasExtra("request_code")) {
				startActivityForResult(li.intent, LOGIN_REQ_CODE);
				overridePendingTransition(R.anim.right_slide_out, R.anim.left_slide_in);
			} else if (li.intent.hasExtra("prefsIntent")) {
				startActivityForResult(li.intent, SettingsActivity.REQUEST_CODE_SETTINGS);
				overridePendingTransition(R.anim.right_slide_out, R.anim.left_slide_in);
			} else {
				startActivity(li.intent);
				overridePendingTransition(R.anim.right_slide_out, R.anim.left_slide_in);
			}

			// Both drawers close after any row is handled, including the exit prompt.
			mDrawerLayout.closeDrawers();
		}
	}

	/**
	 * A process-wide flag, true from the start of onCreate until onDestroy; it is static, so it is
	 * not tied to one instance.
	 */
	public static boolean isDashboardRunning;

}

/*
 * Lets the user pick a program and then one of its assessments to open a report. onCreate either
 * reuses the helpers and lists kept across a configuration change or builds new ones. It then
 * shows one of three layouts: the no-programs screen, the program list or the assessment list.
 * ProgramHelper callbacks and the network listener post START, UPDATE, FINISH and NETWORK_UPDATE
 * messages to one Handler, which drives a horizontal progress dialog and retries. The programs and
 * assessments lists are shared with the two adapters, so the update methods clear and refill those
 * same list objects. Before a program refresh, the current assessments are backed up in
 * SingletonAssessmentHelper so a failed refresh can restore them.
 */
package com.vellevan.collectlibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.vellevan.collectlibrary.controls.AmazingListView;
import com.vellevan.collectlibrary.controls.ErrorDialog;
import com.vellevan.collectlibrary.controls.NetworkConnectivityListener;
import com.vellevan.collectlibrary.helpers.AppHelper;
import com.vellevan.collectlibrary.helpers.AssessmentHelper;
import com.vellevan.collectlibrary.helpers.AssessmentItem;
import com.vellevan.collectlibrary.helpers.LauncherIcon;
import com.vellevan.collectlibrary.helpers.MapHelper;
import com.vellevan.collectlibrary.helpers.ProgramHelper;
import com.vellevan.collectlibrary.helpers.ProgramItem;
import com.vellevan.collectlibrary.helpers.ReportHelper;
import com.vellevan.collectlibrary.helpers.SingletonAssessmentHelper;
import com.vellevan.collectlibrary.helpers.ToastMaster;
import com.vellevan.collectlibrary.helpers.UserHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AddTab extends ActionBarActivity {
	/**
	 * Message codes for messageHandler: START opens the progress dialog, UPDATE moves it, FINISH
	 * closes it, and NETWORK_UPDATE reloads the program list after a connectivity change.
	 */
	protected static final int START = 0;
	protected static final int UPDATE = 1;
	protected static final int FINISH = 2;
	protected static final int NETWORK_UPDATE = 10;
	protected static final String REFRESH = "ProgramRefresh";

	/**
	 * True when fetching programs failed and no programs were stored. It makes NETWORK_UPDATE
	 * rebuild the program list, and a restored instance shows the retry screen.
	 */
	private boolean showNoProgs;

	private NetworkConnectivityListener myNetworkListener;

	private ProgramHelper progHelper = null;
	private AssessmentHelper asmntHelper = null;
	private ProgressDialog refreshDialog;
	private Handler messageHandler;

	private ArrayList<ProgramItem> programs;
	private ProgramAdapter m_progAdapter;
	private ListView lvPrograms;

	private ArrayList<AssessmentItem> assessments;
	private AssessmentAdapter m_asmntAdapter;
	private ListView lvAssessments;

	/**
	 * The progress state shown in the dialog, or null when no refresh is running. It is kept
	 * across a configuration change so postLoadMyData can reopen the dialog at the same point.
	 */
	private WorkerArgs lastMessage;
	private SectionNavigationAdapter adapter;

	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private CharSequence mTitle;
	private CharSequence mDrawerTitle;
	private AmazingListView mDrawerList;

	private ConnectivityManager connMgr;

	public static final String TITLE = "Title";

	/**
	 * Returns true as soon as any network reports CONNECTED. A null array or no connected network
	 * gives false.
	 */
	public boolean isNetworkAvailable() {
		NetworkInfo[] info = this.connMgr.getAllNetworkInfo();
		if (info != null) {
			for (int i = 0; i < info.length; i++) {
				if (info[i].getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppHelper.applySharedTheme(this);

		// Must be set before the Handler can receive NETWORK_UPDATE, because that case calls
		// isNetworkAvailable.
		this.connMgr = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);

		this.myNetworkListener = new NetworkConnectivityListener();

		Bundle extras = null;
		if (this.getIntent() != null) {
			extras = this.getIntent().getExtras();
		}
		if (extras != null) {
			if (extras.containsKey(TITLE)) {
				// The same title is used whether the drawer is open or closed. Without a TITLE
				// extra, or without any extras, the assessment title string is used.
				this.mTitle = this.mDrawerTitle = extras.getString(TITLE);
			} else {
				this.mTitle = this.mDrawerTitle = this
						.getString(R.string.label_asmnt_title);
			}
		} else {
			this.mTitle = this.mDrawerTitle = this
					.getString(R.string.label_asmnt_title);
		}

		ActionBar ab = this.getSupportActionBar();
		ab.setTitle(this.mTitle);

		// Non-null only when this activity is recreated after a configuration change and the
		// previous instance returned its state from onRetainCustomNonConfigurationInstance. The
		// listeners registered below are then set on that reused helper.
		MyDataObject data = (MyDataObject) this.getLastCustomNonConfigurationInstance();

		// If saved instance exists for program objects, rehydrate otherwise,
		// initialize and get them.
		if (data != null) {
			this.preLoadMyData(data);

			// New adapters are built even when the lists are restored, because the adapters are
			// inner classes tied to the old activity instance.
			this.m_progAdapter = new ProgramAdapter(this, R.layout.prog_row,
					this.programs);
			this.m_asmntAdapter = new AssessmentAdapter(this,
					R.layout.asmnt_row, this.assessments);
		} else {
			this.showNoProgs = false;
			this.programs = new ArrayList<ProgramItem>();
			this.m_progAdapter = new ProgramAdapter(this, R.layout.prog_row,
					this.programs);

			this.progHelper = new ProgramHelper();

			this.assessments = new ArrayList<AssessmentItem>();
			this.m_asmntAdapter = new AssessmentAdapter(this,
					R.layout.asmnt_row, this.assessments);

			this.asmntHelper = new AssessmentHelper();

			// -1 means no program is selected. With a program and stored assessments, the
			// assessment list is shown. With a program and only programs, the program list is
			// shown. With neither, the selection is reset to -1, so the fetch near the end of
			// onCreate runs.
			if (ProgramHelper.getCurrentProgram() != -1) {
				if (this.asmntHelper.getAssessmentList().size() > 0) {
					// Current Program selected and Assessments are in the list
					this.m_progAdapter
					.setSelectedProgram(ProgramHelper.getCurrentProgram());
					this.updateAssessmentList();
				} else {
					if (this.progHelper.getProgramList().size() > 0) {
						// Current Program selected and Programs are in the list
						this.updateProgramList();
					} else {
						// Current Program selected and but neither Assessments nor Programs are in list
						ProgramHelper.setCurrentProgram(-1);
						
						this.setContentView(R.layout.no_progs);

						TextView textView = (TextView) this
								.findViewById(R.id.noProgsTitle);
						textView.setText(this.getString(R.string.progress_get_progs));

						this.buildMenuDrawer();
					}
				}
			} else {
				// No program selected
				this.setContentView(R.layout.no_progs);

				TextView textView = (TextView) this
						.findViewById(R.id.noProgsTitle);
				textView.setText(this.getString(R.string.progress_get_progs));

				this.buildMenuDrawer();
			}
		}

		// Register callback for Program Refresh/Update
		this.progHelper
		.setOnProgramsDoneListener(new ProgramHelper.OnProgramsDoneListener() {
			// Anonymous Inner Class - callback
			public void onProgramsDone(boolean result) {
				// Receives the outcome of getPrograms. On success it rebuilds the program list. On
				// failure it picks an error text and may switch to the retry screen. A toast
				// reports the result either way.
				CharSequence text = null;
				if (result) {
					AddTab.this.showNoProgs = false;
					AddTab.this.updateProgramList();

					text = AddTab.this
							.getString(R.string.progress_progs_updated);
					// only one program in the list so we don't need to let the user
					// pick it
					if ((AddTab.this.programs != null)
							&& (AddTab.this.programs.size() == 1)
							&& ( (AddTab.this.assessments == null) || (AddTab.this.assessments.size() == 0) )) {
						// With exactly one program and no assessments on screen, that program is
						// selected automatically. The progress dialog opens, the helper's
						// assessments are backed up and cleared, and a server refresh of that
						// program starts, the same sequence as changeProgram.
						Message msg = new Message();
						msg.what = START;
						AddTab.this.messageHandler.sendMessage(msg);

						// We are going to change the selected program so refresh
						// the assessments
						SingletonAssessmentHelper.getInstance()
						.clearbackupAssessmentList();
						SingletonAssessmentHelper.getInstance()
						.setbackupAssessmentList(
								AddTab.this.asmntHelper
								.getAssessmentList());
						AddTab.this.asmntHelper.clearAssessmentList();

						AddTab.this.progHelper
						.refresh(AddTab.this.programs.get(0).programId);
					}
				} else {
					// An empty error string gives the generic retry message. Otherwise the
					// helper's error text is put into the formatted message.
					if ("".equals(AddTab.this.progHelper
							.getLastGetProgError())) {
						text = AddTab.this
								.getString(R.string.error_progs_update_retry);
					} else {
						text = AddTab.this
								.getString(
										R.string.error_progs_update,
										AddTab.this.progHelper
										.getLastGetProgError());
					}

					// We weren't able to connect to the server and didn't have
					// any pre-existing programs
					if (AddTab.this.progHelper.getProgramListSize() == 0) {
						// With no programs at all, the retry screen replaces the list. The flag
						// also lets a later network change rebuild the list.
						AddTab.this.showNoProgs = true;
						AddTab.this.showNoProgsView();
					} else {
						AddTab.this.showNoProgs = false;
					}
				}

				ToastMaster.showShortToast(AddTab.this, text);
			}
		});

		// Progress dialog definition
		this.lastMessage = null;
		// Created on the UI thread in onCreate, so it runs there. Helper callbacks therefore post
		// messages instead of touching the dialog directly.
		this.messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				WorkerArgs msgObj = (WorkerArgs) msg.obj;
				switch (msg.what) {
				case START:
					// Each START builds a new non-cancelable dialog with range 0 to 100. It also
					// seeds lastMessage, so a configuration change before the first UPDATE still
					// reopens the dialog.
					AddTab.this.refreshDialog = new ProgressDialog(
							AddTab.this);
					AddTab.this.refreshDialog.setCancelable(false);
					AddTab.this.refreshDialog
					.setMessage(AddTab.this
							.getString(R.string.progress_loading));
					AddTab.this.refreshDialog
					.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					AddTab.this.refreshDialog.setMax(100);
					AddTab.this.refreshDialog.setProgress(0);
					AddTab.this.refreshDialog.show();

					AddTab.this.lastMessage = new WorkerArgs();
					AddTab.this.lastMessage.progress = 0;
					AddTab.this.lastMessage.message = AddTab.this
							.getString(R.string.progress_loading);
					break;
				case UPDATE:
					// A message without a WorkerArgs is ignored. If no dialog exists, the progress
					// is still recorded in lastMessage for a later restore.
					try {
						if (msgObj != null) {
							if (AddTab.this.refreshDialog != null) {
								AddTab.this.refreshDialog
								.setMessage(msgObj.message);
								AddTab.this.refreshDialog
								.setProgress(msgObj.progress);
							}

							AddTab.this.lastMessage = msgObj;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case FINISH:
					// Clearing lastMessage here stops a retained instance from reopening a
					// finished dialog.
					if (AddTab.this.refreshDialog != null) {
						AddTab.this.refreshDialog.dismiss();
						AddTab.this.refreshDialog = null;
					}

					AddTab.this.lastMessage = null;
					break;
				case NETWORK_UPDATE:
					// Only acts when a network is connected and the last program fetch left the
					// user on the retry screen.
					if (AddTab.this.isNetworkAvailable()) {
						if (AddTab.this.showNoProgs) {
							AddTab.this.updateProgramList();
						}
					}
					break;
				}
			}
		};

		// The listener posts the NETWORK_UPDATE code to this handler whenever connectivity
		// changes.
		this.myNetworkListener.registerHandler(this.messageHandler,
				NETWORK_UPDATE);
		this.myNetworkListener.startListening(this);

		this.progHelper
		.setOnProgramRefreshListener(new ProgramHelper.OnProgramRefreshListener() {
			// Wraps the helper's text and percent in a WorkerArgs and posts it as UPDATE, so the
			// dialog is changed on the handler's thread.
			public void onRefreshUpdate(String message, int progress) {
				try {
					WorkerArgs wArgs = new WorkerArgs();
					wArgs.message = message;
					wArgs.progress = progress;

					Message msg = new Message();
					msg.obj = wArgs;
					msg.what = UPDATE;

					AddTab.this.messageHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// FINISH is posted first, so the dialog closes whatever the outcome.
			public void onProgramRefreshDone(int programId,
					int previousProgId, boolean result, String errMessage) {
				Message msg = new Message();
				msg.what = FINISH;
				AddTab.this.messageHandler.sendMessage(msg);

				if (result) {
					// On success, the current user's report files are deleted before the new
					// program becomes current. updateAssessmentList runs last, so its layout is
					// the one left on screen, because each update method calls setContentView.
					ReportHelper.deleteUserFiles(UserHelper.getCurrentUsername());

					ProgramHelper.setCurrentProgram(programId);

					AddTab.this.updateProgramList();
					AddTab.this.updateAssessmentList();

					CharSequence text = AddTab.this
							.getString(R.string.progress_update_complete);
					ToastMaster.showShortToast(AddTab.this, text);
				} else {
					// An authorization failure is detected by comparing errMessage with that error
					// string. If the failed program is the current one, its assessments are purged
					// and the program selection is cleared.
					if (errMessage.equals(AddTab.this
							.getString(R.string.error_program_auth_failure))) {

						// We are refreshing the current program so clear
						// assessments
						if (AddTab.this.progHelper.getCurrentProgramId() == programId) {
							AddTab.this.asmntHelper.purgeAssessments();

							AddTab.this.assessments.clear();
							AddTab.this.m_asmntAdapter.clear();
							AddTab.this.m_asmntAdapter.notifyDataSetChanged();
						}

						AddTab.this.m_progAdapter.ClearSelectedProgram();

						AddTab.this.updateProgramList();
					} else {
						// Problem retrieving the program so reset it to the
						// old value.
						ProgramHelper.setCurrentProgram(previousProgId);

						// For any other failure, the previous program is restored. Its assessment
						// list is shown if the helper still holds assessments; otherwise the radio
						// selection is cleared and the program list is shown.
						if (previousProgId != -1) {
							AddTab.this.m_progAdapter
							.setSelectedProgram(previousProgId);

							if (AddTab.this.asmntHelper
									.getAssessmentList().size() > 0) {
								AddTab.this.updateAssessmentList();
							} else {
								// deselect the current program
								AddTab.this.m_progAdapter
								.ClearSelectedProgram();
								AddTab.this.updateProgramList();
							}
						} else {
							// deselect the current program
							AddTab.this.m_progAdapter
							.ClearSelectedProgram();
							AddTab.this.updateProgramList();
						}
					}

					// Both failure paths restore the assessments backed up before the refresh,
					// then the error dialog is shown.
					AddTab.this.asmntHelper
					.recoverAssessmentList(SingletonAssessmentHelper
							.getInstance()
							.getbackupAssessmentList());
					AddTab.this.m_asmntAdapter.notifyDataSetChanged();

					ErrorDialog.displayErrorDialog(AddTab.this,
							errMessage,
							AddTab.this
							.getString(R.string.error_refresh_failed));
				}
			}
		});

		// If we have the saved instance loaded, post process the data
		if (data != null) {
			// A restored instance redraws from its saved state. A fresh start fetches programs
			// only when no program is current, including the case where it was reset to -1 above.
			this.postLoadMyData(data);
		} else {
			// Otherwise, get the programs
			if (ProgramHelper.getCurrentProgram() == -1) {
				this.progHelper.getPrograms();
			}
		}
	}

	// No options menu; navigation uses the side-drawer
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle gets the item first, so the home icon opens and closes the drawer. The
		// prefs item opens SettingsActivity.
		if (this.mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		} else {

			int itemId = item.getItemId();
			if (itemId == R.id.prefs) {
				Intent i = new Intent(this, SettingsActivity.class);
				this.startActivity(i);

				return true;
			} else {
				return super.onOptionsItemSelected(item);
			}
		}
	}

	/**
	 * Walks the view tree depth first. It detaches each background drawable's callback and removes
	 * child views so drawables no longer refer to the views. AdapterView throws
	 * UnsupportedOperationException from removeAllViews, which is caught so the walk continues.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				this.unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			try {
				((ViewGroup) view).removeAllViews();
			} catch (UnsupportedOperationException e) {
				// because adapter view can not remove all views
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Dropping pending messages means no START, UPDATE or FINISH runs against a destroyed
		// activity.
		this.messageHandler.removeCallbacksAndMessages(null);
		this.messageHandler = null;
		
		View v = findViewById(android.R.id.content);
		unbindDrawables(v);

		this.myNetworkListener.unregisterHandler(this.messageHandler);
		this.myNetworkListener.stopListening();
	}

	/**
	 * Retry screen: tapping the title calls getPrograms again, and its result comes back through
	 * onProgramsDone.
	 */
	public void showNoProgsView() {
		this.setContentView(R.layout.no_progs);

		TextView textView = (TextView) this.findViewById(R.id.noProgsTitle);
		textView.setText(this.getString(R.string.label_progs_update));
		textView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				AddTab.this.progHelper.getPrograms();
			}
		});

		this.buildMenuDrawer();
	}

	// Side-drawer
	private void buildMenuDrawer() {
		// Must run after every setContentView, because the drawer views belong to the layout just
		// inflated. Each layout used here needs drawer_layout and left_drawer views. Each call
		// builds a new toggle and menu adapter.
		this.mDrawerLayout = (DrawerLayout) this.findViewById(R.id.drawer_layout);

		this.mDrawerToggle = new ActionBarDrawerToggle(this,
				this.mDrawerLayout, R.drawable.ic_drawer,
				R.string.drawer_open, R.string.drawer_close) {

			/** Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed(View view) {
				// The title switches between mTitle and mDrawerTitle; both are set to the same
				// text in onCreate.
				AddTab.this.getSupportActionBar().setTitle(
						AddTab.this.mTitle);
			}

			/** Called when a drawer has settled in a completely open state. */
			public void onDrawerOpened(View drawerView) {
				AddTab.this.getSupportActionBar().setTitle(
						AddTab.this.mDrawerTitle);
			}
		};

		this.mDrawerLayout.setDrawerListener(this.mDrawerToggle);

		this.mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);

		this.mDrawerList = (AmazingListView) this.findViewById(R.id.left_drawer);
		this.adapter = new SectionNavigationAdapter(AppHelper.buildMenu(this));
		this.mDrawerList.setAdapter(this.adapter);
		this.mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		// The inflated header stays pinned at the top while the drawer list scrolls.
		this.mDrawerList.setPinnedHeaderView(LayoutInflater.from(this).inflate(
				R.layout.item_nav_header, this.mDrawerList, false));

		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setHomeButtonEnabled(true);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The returned object is handed to the next instance through
		// getLastCustomNonConfigurationInstance in onCreate.
		MyDataObject data = this.collectMyLoadedData();

		return data;
	}

	// Saved instance helper functions
	private MyDataObject collectMyLoadedData() {
		MyDataObject myData = new MyDataObject();

		myData.programHelper = this.progHelper;
		myData.programs = this.programs;

		myData.asmntHelper = this.asmntHelper;
		myData.assessments = this.assessments;

		myData.lastMessage = this.lastMessage;
		myData.showNoProgs = this.showNoProgs;

		// The dialog belongs to the outgoing activity, so it is dismissed here. lastMessage keeps
		// its progress for the new instance.
		if (this.refreshDialog != null) {
			this.refreshDialog.dismiss();
			this.refreshDialog = null;
		}

		return myData;
	}

	private void preLoadMyData(MyDataObject myObj) {
		// Copies references only; onCreate builds adapters around these lists afterwards.
		this.progHelper = myObj.programHelper;
		this.programs = myObj.programs;

		this.asmntHelper = myObj.asmntHelper;
		this.assessments = myObj.assessments;

		this.showNoProgs = myObj.showNoProgs;
	}

	/**
	 * A non-null lastMessage means a refresh was running. The program list is drawn first so it
	 * sits under the dialog. START is posted before UPDATE so the dialog exists when UPDATE sets
	 * it. For example, a dialog at 40 percent reopens at 0, then jumps to 40 with the saved text.
	 */
	private void postLoadMyData(MyDataObject myObj) {
		try {
			// If Last Message is set we were in the middle of a refresh
			if (myObj.lastMessage != null) {
				// Need to show the program list below the progress dialog
				if (this.programs.size() > 0) {
					this.updateProgramList();
				}

				Message msgStart = new Message();
				msgStart.what = START;
				this.messageHandler.sendMessage(msgStart);

				Message msgUpdate = new Message();
				msgUpdate.what = UPDATE;
				msgUpdate.obj = myObj.lastMessage;
				this.messageHandler.sendMessage(msgUpdate);
			} else {
				// Otherwise the retry screen is restored, or the program list and then the
				// assessment list are drawn. When both lists are non-empty, the assessment list
				// ends up on screen.
				if (this.showNoProgs) {
					this.showNoProgsView();
				} else {
					if (this.programs.size() > 0) {
						this.updateProgramList();
					}

					if (this.assessments.size() > 0) {
						this.updateAssessmentList();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Button Click Handlers
	public void myUpdateProgClickHandler(View v) {
		// Public with a single View argument, the form a layout's android:onClick attribute calls.
		// It asks the helper for programs; the result comes back through onProgramsDone.
		AlertDialog.Builder builder;

		builder = new AlertDialog.Builder(this)
		.setMessage(this.getString(R.string.progress_please_wait));

		AlertDialog ad = builder.create();
		ad.setCancelable(false); // cannot be canceled
		ad.show();

		this.progHelper.getPrograms();

		ad.cancel();
	}

	// Setup UI and Data Objects
	private void updateProgramList() {
		// Switches to the program layout and refills the shared list from the helper. The list is
		// sorted by name with String.compareTo, which is case-sensitive, so "Zeta" sorts before
		// "alpha". The adapter is reattached to the new ListView because setContentView replaced
		// the old one.
		this.setContentView(R.layout.addtabprogs);

		this.lvPrograms = (ListView) this.findViewById(R.id.ListViewPrograms);

		this.programs.clear();

		this.programs.addAll(this.progHelper.getProgramList());
		Collections.sort(this.programs, new Comparator<ProgramItem>() {
			public int compare(ProgramItem item1, ProgramItem item2) {
				return item1.getProgramName().compareTo(item2.getProgramName());
			}
		});

		if ((this.lvPrograms != null) && (this.m_progAdapter != null)) {
			// refresh the data and attach the adapter to the new list view
			this.m_progAdapter.notifyDataSetChanged();

			this.lvPrograms.setAdapter(this.m_progAdapter);
		}

		this.buildMenuDrawer();
	}

	private void updateAssessmentList() {
		// Refills the shared assessment list in the helper's order, with no sorting. The
		// change-program text, when present in the layout, switches back to the program list.
		this.setContentView(R.layout.addtabasmnt);

		this.lvAssessments = (ListView) this.findViewById(R.id.ListViewAsmnts);

		this.assessments.clear();

		this.assessments.addAll(this.asmntHelper.getAssessmentList());

		this.m_asmntAdapter.notifyDataSetChanged();

		TextView tv = (TextView) this.findViewById(R.id.textViewChangeProg);
		if (tv != null) {
			tv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AddTab.this.updateProgramList();
				}
			});
		}

		this.lvAssessments.setAdapter(this.m_asmntAdapter);

		this.buildMenuDrawer();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// If no program is current when the activity comes back, the selection is cleared, the
		// loading screen is shown, and programs are fetched again.
		if (ProgramHelper.getCurrentProgram() == -1) {
			this.m_progAdapter.ClearSelectedProgram();

			this.setContentView(R.layout.no_progs);

			TextView textView = (TextView) this
					.findViewById(R.id.noProgsTitle);
			textView.setText(this.getString(R.string.progress_get_progs));

			this.buildMenuDrawer();

			this.progHelper.getPrograms();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Analytics tracking is started and stopped in step with the visible lifecycle.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// CollectApp is told when this activity is resumed and paused.
		CollectApp.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();

		CollectApp.activityPaused();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// See which child activity is calling us back.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				if (data == null) {
					// Nothing to do
				} else {
					boolean doSend = data.getBooleanExtra("sendAfterSave", false);
					if (doSend == true) {
						// User hit submit to server button on report
						Intent intent = new Intent(
								AddTab.this,
								com.vellevan.collectlibrary.ViewTab.class);
						this.startActivity(intent);

						this.finish();
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// The animations slide this screen out to the left and the previous one in from the right.
		this.overridePendingTransition(R.anim.left_slide_out,
				R.anim.right_slide_in);
	}

	/**
	 * Same backup, clear and refresh sequence as changeProgram, but it posts no START message, so
	 * no progress dialog is opened.
	 */
	private void refreshProg(int progId) {
		SingletonAssessmentHelper.getInstance().clearbackupAssessmentList();
		SingletonAssessmentHelper.getInstance().setbackupAssessmentList(
				this.asmntHelper.getAssessmentList());
		this.asmntHelper.clearAssessmentList();
		this.progHelper.refresh(progId);
	}

	/**
	 * Shows rows from the activity's assessments field. getCount and getView read that field
	 * directly.
	 */
	private class AssessmentAdapter extends ArrayAdapter<AssessmentItem> {
		public AssessmentAdapter(Context context, int textViewResourceId,
				ArrayList<AssessmentItem> items) {
			super(context, textViewResourceId, items);
		}

		@Override
		public int getCount() {
			return AddTab.this.assessments.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater) AddTab.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				v = vi.inflate(R.layout.asmnt_row, null);

				ListView lv = (ListView) parent;
				// The item listener is set on the parent ListView whenever a new row is inflated.
				// Each replacement starts ReportActivity with the tapped item's program, sector
				// and assessment ids, the helper's current key and an empty value. Request code 1
				// brings the result back to onActivityResult.
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						int key = AddTab.this.progHelper.getCurrenKey();

						AssessmentItem asmntItem = AddTab.this.assessments
								.get(position);
						Intent i = new Intent(AddTab.this,
								com.vellevan.collectlibrary.ReportActivity.class);

						i.putExtra("request_code", 1);
						i.putExtra(
								"program_id",
								asmntItem.getProgramId());
						i.putExtra("sector_id",
								asmntItem.getSectorId());
						i.putExtra(
								"assessment_id",
								asmntItem.getAssessmentId());
						i.putExtra("key", key);
						i.putExtra("value", "");

						AddTab.this.startActivityForResult(i, 1);
						AddTab.this.overridePendingTransition(
								R.anim.right_slide_out, R.anim.left_slide_in);
					}
				});
			}

			// The position indexes the activity's list, so that list and the adapter's count must
			// stay in step.
			AssessmentItem o = AddTab.this.assessments.get(position);

			if (o != null) {
				TextView tt = (TextView) v.findViewById(R.id.toptext);
				TextView mt = (TextView) v.findViewById(R.id.midtext);
				TextView bt = (TextView) v.findViewById(R.id.bottomtext);
				ImageView iv = (ImageView) v.findViewById(R.id.icon);

				if (tt != null) {
					tt.setText(o.getAssessmentName());
				}
				if (mt != null) {
					mt.setText(AddTab.this
							.getString(R.string.label_subitem_program)
							+ o.getProgramName());
				}
				if (bt != null) {
					bt.setText(AddTab.this
							.getString(R.string.label_subitem_sector)
							+ o.getSectorName());
				}
			}

			return v;
		}
	}

	/**
	 * programIdSelected is -1 when no program is selected. The row whose programId matches it gets
	 * the radio-on image.
	 */
	private class ProgramAdapter extends ArrayAdapter<ProgramItem> {
		private int programIdSelected = -1;

		public ProgramAdapter(Context context, int textViewResourceId,
				ArrayList<ProgramItem> items) {
			super(context, textViewResourceId, items);
		}

		public void ClearSelectedProgram() {
			this.programIdSelected = -1;
		}

		public void setSelectedProgram(int progId) {
			this.programIdSelected = progId;
		}

		@Override
		public int getCount() {
			return AddTab.this.programs.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) AddTab.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				v = vi.inflate(R.layout.prog_row, null);

				ListView lv = (ListView) parent;
				// As in AssessmentAdapter, the listener goes on the parent ListView; a tap hands
				// the position to refreshProgram.
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						ProgramAdapter.this.refreshProgram(position);
					}
				});
			}

			ProgramItem o = AddTab.this.programs.get(position);
			if ((o != null) && (v != null)) {
				TextView tt = (TextView) v.findViewById(R.id.toptext);
				TextView bt = (TextView) v.findViewById(R.id.bottomtext);
				ImageView iv = (ImageView) v.findViewById(R.id.icon);

				if (tt != null) {
					tt.setText(o.getProgramName());
				}

				if (bt != null) {
					bt.setText(o.getProgramDesc());
				}

				if (iv != null) {
					if (o.programId == this.programIdSelected) {
						iv.setImageDrawable(AddTab.this.getResources()
								.getDrawable(R.drawable.btn_radio_on));
					} else {
						iv.setImageDrawable(AddTab.this.getResources()
								.getDrawable(R.drawable.btn_radio_off));
					}
				}
			}

			return v;
		}

		/**
		 * Records the tapped program as selected before asking. The dialog text says refresh when
		 * the program is the current one, and change otherwise.
		 */
		public void refreshProgram(int position) {
			final ProgramItem progItem = AddTab.this.programs.get(position);
			this.programIdSelected = progItem.programId;

			AlertDialog.Builder alert = new AlertDialog.Builder(AddTab.this);

			if (progItem.isCurrent) {
				alert.setTitle(AddTab.this
						.getString(R.string.label_ref_prog_title));
				alert.setMessage(AddTab.this.getString(
						R.string.label_ref_prog_message,
						progItem.getProgramName()));
			} else {
				alert.setTitle(AddTab.this
						.getString(R.string.label_chg_prog_title));
				alert.setMessage(AddTab.this.getString(
						R.string.label_chg_prog_message,
						progItem.getProgramName()));
			}

			alert.setPositiveButton(
					AddTab.this.getString(R.string.label_yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Stop the download if they change program
							if(MapHelper.getInstance().isAnyFileDownloading())
							{
								// While a map file is downloading, the user is asked to confirm
								// before the program changes.
								showMapFileAlert();
							}
							else
							{
								changeProgram();
							}
						}
					});

			alert.setNegativeButton(
					AddTab.this.getString(R.string.label_no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Canceled.
						}
					});

			alert.show();
		}
		
		// Change program to the one chosen
		private void changeProgram()
		{
			// Switches locally, with no network call, when the selection differs from the current
			// program and the user has it stored locally. Otherwise the program is refreshed from
			// the server behind the progress dialog; for example, tapping the current program
			// refreshes it. The assessments are backed up first so a failed refresh can restore
			// them.
			if ((this.programIdSelected != ProgramHelper
					.getCurrentProgram())
					&& UserHelper
					.hasProgramLocally(this.programIdSelected)) {
				AddTab.this.asmntHelper.clearAssessmentList();

				ProgramHelper
				.setCurrentProgram(this.programIdSelected);

				AddTab.this.progHelper
				.setCurrentProgramId(this.programIdSelected);

				AddTab.this.updateProgramList();
				AddTab.this.updateAssessmentList();
			} else {
				Message msg = new Message();
				msg.what = START;
				AddTab.this.messageHandler.sendMessage(msg);

				// We are going to change the selected program so
				// refresh the assessments
				SingletonAssessmentHelper.getInstance()
				.clearbackupAssessmentList();
				SingletonAssessmentHelper
				.getInstance()
				.setbackupAssessmentList(
						AddTab.this.asmntHelper
						.getAssessmentList());
				AddTab.this.asmntHelper
				.clearAssessmentList();

				AddTab.this.progHelper
				.refresh(this.programIdSelected);
			}		
		}
		
		// Warn that a map download is running before changing program
		private void showMapFileAlert()
		{
			// Yes stops the download and then changes the program. No leaves both the download and
			// the selection as they were.
			AlertDialog.Builder alert = new AlertDialog.Builder(AddTab.this);
			alert.setTitle("Warning");
			alert.setMessage(AddTab.this.getString(R.string.label_map_file_warning));
	
			alert.setPositiveButton(
					AddTab.this.getString(R.string.label_yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							MapHelper.getInstance().stopDownload();
							changeProgram();
						}
					});
	
			alert.setNegativeButton(
					AddTab.this.getString(R.string.label_no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Canceled.
						}
					});
	
			alert.show();
		}
	}

	/**
	 * A drawer entry without an intent finishes this activity to return to the parent. An intent
	 * with a request_code extra starts for result with code 1. Any other intent replaces this
	 * activity.
	 */
	private class DrawerItemClickListener implements
	ListView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			LauncherIcon li = AddTab.this.adapter.getItem(position);

			if (li.intent == null) {
				// Top-level Call - Go back to parent
				AddTab.this.finish();

				AddTab.this.overridePendingTransition(
						R.anim.left_slide_out, R.anim.right_slide_in);
			} else {
				if (li.intent.hasExtra("request_code")) {
					AddTab.this.startActivityForResult(li.intent, 1);
					AddTab.this.overridePendingTransition(
							R.anim.right_slide_out, R.anim.left_slide_in);
				} else {
					AddTab.this.finish();
					AddTab.this.startActivity(li.intent);
					AddTab.this.overridePendingTransition(
							R.anim.right_slide_out, R.anim.left_slide_in);
				}
			}
		}
	}

	/**
	 * Progress handed to the dialog, whose maximum is 100, together with the text it shows.
	 */
	protected static final class WorkerArgs {
		public int progress;
		public String message;
	}

	/**
	 * Holds references that carry across a configuration change. Its private fields are still
	 * readable by AddTab because the class is nested inside it.
	 */
	public class MyDataObject {
		public ProgramHelper programHelper;
		public ArrayList<ProgramItem> programs;

		private AssessmentHelper asmntHelper;
		private ArrayList<AssessmentItem> assessments;

		private WorkerArgs lastMessage;
		private boolean showNoProgs;
	}

	// Back from the program list returns to the assessment list when a
	// program with assessments is selected
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back, without key repeat, while the program list is shown, a program is current and the
		// helper holds assessments, returns to the assessment list and consumes the key. Every
		// other key, and Back in any other case, gets the default handling.
		boolean keyPressedHandled = false;


		if ( (keyCode == KeyEvent.KEYCODE_BACK) && 
				(event.getRepeatCount() == 0) )
		{
            if(lvPrograms != null && lvPrograms.isShown() && ProgramHelper.getCurrentProgram() != -1 && this.asmntHelper.getAssessmentList().size() > 0)
            {
            	updateAssessmentList();
            	keyPressedHandled = true;
            }
            else
            {
            	keyPressedHandled = super.onKeyDown(keyCode, event);
            }
        }
        else
        {
        	keyPressedHandled = super.onKeyDown(keyCode, event);
        }
		
		return keyPressedHandled;

	}

}

/*
 * Shows the in-memory alert list held in SingletonAlertHelper.alerts, with a navigation drawer and
 * an action for composing a new alert. The AlertAdapter reads that shared list directly; item taps
 * offer deleting one alert or purging all of them, and each choice deletes database rows on a
 * worker thread and then edits the list and refreshes the adapter on the UI thread. A broadcast
 * carrying the REFRESH extra also refreshes the list. onCreate registers the receiver that
 * onDestroy unregisters, and the drawer toggle built in onCreate is consulted first for every
 * options-menu selection.
 */
package com.vellevan.collectlibrary;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.vellevan.collectlibrary.controls.AlertMsgDialog;
import com.vellevan.collectlibrary.controls.AmazingListView;
import com.vellevan.collectlibrary.helpers.AppHelper;
import com.vellevan.collectlibrary.helpers.LauncherIcon;
import com.vellevan.collectlibrary.helpers.MessageHelper;
import com.vellevan.collectlibrary.helpers.SingletonAlertHelper;
import com.vellevan.collectlibrary.helpers.ToastMaster;
import com.vellevan.collectlibrary.helpers.UserDBHelper;
import com.vellevan.collectlibrary.helpers.UserHelper;
import com.vellevan.rdmscollect.objects.AlertItem;
import com.vellevan.rdmscollect.storage.AlertMobileDTOStorage;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class AlertTab extends ActionBarActivity implements MessageHelper.OnMessageDoneListener {

	/**
	 * Extra key whose presence alone, not its value, makes AlertReceiver refresh the list.
	 */
	public static final String REFRESH = "Refresh";
	/**
	 * Optional launch-intent extra that replaces the default alerts title.
	 */
	public static final String TITLE = "Title";

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private AlertReceiver receiver;
	/**
	 * Both titles get the same value in onCreate; the drawer toggle swaps between them as the
	 * drawer opens and closes.
	 */
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
	private ActionBarDrawerToggle mDrawerToggle;
	private SectionNavigationAdapter adapter;
	/**
	 * Non-null only while a compose dialog is showing; the send and cancel callbacks reset it to
	 * null.
	 */
	private AlertMsgDialog alertDlg;
	private MessageHelper msgHelper;
	private AlertAdapter m_alertAdapter;
	/**
	 * Used by AlertAdapter.getView to inflate each row.
	 */
	private LayoutInflater inflater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppHelper.applySharedTheme(this);

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		msgHelper = MessageHelper.getInstance();
		// Makes this activity the listener on the shared MessageHelper, so onMessageDone reports
		// send results here.
		msgHelper.setOnMessageDoneListener(this);

		setContentView(R.layout.msgtab);
		TextView noResultsView = (TextView) findViewById(R.id.textViewNoResults);
		noResultsView.setText(getString(R.string.label_alerts_empty));
		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText(getString(R.string.label_alerts_title));

		// The title falls back to label_alerts_title when there is no intent, no extras, or no
		// TITLE key.
		Bundle extras = null;
		if (getIntent() != null)
			extras = getIntent().getExtras();

		if (extras != null) {
			if (extras.containsKey(TITLE))
				mTitle = mDrawerTitle = extras.getString(TITLE);
			else
				mTitle = mDrawerTitle = getString(R.string.label_alerts_title);
		} else
			mTitle = mDrawerTitle = getString(R.string.label_alerts_title);

		ActionBar ab = getSupportActionBar();
		ab.setTitle(mTitle);
		// Must run after setContentView, because it looks up the drawer views from the inflated
		// layout.
		buildMenuDrawer();

		ListView lvAlerts = (ListView) findViewById(R.id.conf_msg_list);
		// The resource id only satisfies the ArrayAdapter constructor; the rows, count and items
		// come from the overrides below, not from ArrayAdapter's own storage.
		m_alertAdapter = new AlertAdapter(this, R.id.container);
		lvAlerts.setAdapter(m_alertAdapter);

		// Only broadcasts with this action in the default category reach the receiver.
		IntentFilter filter = new IntentFilter(AlertReceiver.ACTION);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new AlertReceiver();
		registerReceiver(receiver, filter);

		registerForContextMenu(lvAlerts);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.msg_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle handles the home icon, which opens or closes the drawer, before the menu's
		// own items are checked.
		if (mDrawerToggle.onOptionsItemSelected(item))
			return true;
		int itemId = item.getItemId();
		if (itemId == R.id.action_new) {
			showNewAlertDialog();
			return true;

		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Walks the view tree depth-first, detaching each background drawable's callback and then
	 * emptying every ViewGroup.
	 */
	private static void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			// AdapterView subclasses throw here instead of removing children, so that exception is
			// swallowed and the walk carries on.
			try {
				((ViewGroup) view).removeAllViews();
			} catch (UnsupportedOperationException e) {
				// AdapterView
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is unregistered before the views are torn down.
		if (null != receiver)
			unregisterReceiver(receiver);
		View v = this.findViewById(android.R.id.content);
		unbindDrawables(v);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Paired with activityPaused in onPause.
		CollectApp.activityResumed();

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics tracking is skipped in debug builds; onStop applies the same condition so
		// start and stop stay paired.
		if (!BuildConfig.DEBUG)
			EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (!BuildConfig.DEBUG)
			EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_slide_out, R.anim.right_slide_in);
	}

	private void showNewAlertDialog() {
		// On a successful send with the dialog still open, the callback dismisses it and clears
		// the field.
		alertDlg = new AlertMsgDialog(this, msgHelper,
				new AlertMsgDialog.OnSendEventListener() {

					@Override
					public void sendEvent(boolean result, String msg) {
						if (result) {
							if (null != alertDlg) {
								alertDlg.dismiss();
								alertDlg = null;
							} else {
								ToastMaster
										.showLongCenteredToast(
												AlertTab.this,
												getString(R.string.error_send_msg)
														+ msg);
							}
						}
					}
				});

		// Cancelling clears the field as well, so the next compose creates a fresh dialog.
		alertDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialogInterface) {
				if (null != alertDlg) {
					alertDlg.dismiss();
					alertDlg = null;
				}
			}

		});
		alertDlg.show();
	}

	public void myNewMsgHandler(View view) {
	}

	@Override
	public void onMessageDone(boolean result) {
		// Shows a short toast telling whether the message was sent or the send failed.
		ToastMaster
				.showShortToast(
						this,
						(result == true) ? getString(R.string.label_msg_sent)
								: getString(R.string.error_msg_send_failed));
	}

	/**
	 * Declared as an inner class so onReceive can reach m_alertAdapter.
	 */
	public class AlertReceiver extends BroadcastReceiver {
		public static final String ACTION = "com.vellevan.rdmscollect.intent.action.ALERT_RECEIVER";

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra(REFRESH))
				m_alertAdapter.notifyDataSetChanged();
		}

	}

	public void onPause() {
		super.onPause();

		CollectApp.activityPaused();

	}

	/**
	 * Wires the drawer toggle to the DrawerLayout, fills the drawer list from AppHelper.buildMenu,
	 * and lets the action bar's home button open the drawer.
	 */
	private void buildMenuDrawer() {
		DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
		mDrawerLayout, /* DrawerLayout object */
		R.drawable.ic_drawer, /* nav drawer icon to replace 'Up' caret */
		R.string.drawer_open, /* "open drawer" description */
		R.string.drawer_close /* "close drawer" description */
		) {

			/** Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed(View view) {
				getSupportActionBar().setTitle(mTitle);
			}

			/** Called when a drawer has settled in a completely open state. */
			public void onDrawerOpened(View drawerView) {
				getSupportActionBar().setTitle(mDrawerTitle);
			}
		};

		// Set the drawer toggle as the DrawerListener
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);

		AmazingListView mDrawerList = (AmazingListView) findViewById(R.id.left_drawer);
		mDrawerList.setAdapter(adapter = new SectionNavigationAdapter(
				AppHelper.buildMenu(this)));

		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		mDrawerList.setPinnedHeaderView(LayoutInflater.from(this).inflate(
				R.layout.item_nav_header, mDrawerList, false));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

	}

	/* The click listener for ListView in the navigation drawer */
	private class DrawerItemClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Three cases: an entry with no intent closes this screen; an intent with a
			// request_code extra starts for result with request code 1 and keeps this screen; any
			// other intent closes this screen and then starts the target.
			LauncherIcon li = adapter.getItem(position);
			if (li.intent == null) {
				finish();
				overridePendingTransition(R.anim.left_slide_out,
						R.anim.right_slide_in);
			} else {

				if (li.intent.hasExtra("request_code")) {
					startActivityForResult(li.intent, 1);
					overridePendingTransition(R.anim.right_slide_out,
							R.anim.left_slide_in);
				} else {
					finish();
					startActivity(li.intent);
					overridePendingTransition(R.anim.right_slide_out,
							R.anim.left_slide_in);
				}
			}
		}
	}

	/**
	 * Reads SingletonAlertHelper.alerts directly, so any change to that list shows up only after
	 * notifyDataSetChanged.
	 */
	private class AlertAdapter extends ArrayAdapter<AlertItem> {
		/**
		 * Overwritten on every getView call, so it holds whichever row was rendered last.
		 */
		private AlertItem alertItem;

		public AlertAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int pos = position;
			alertItem = SingletonAlertHelper.alerts.get(pos);
			// Inflates a new row on every call; convertView is not reused.
			View v = inflater.inflate(R.layout.msg_custom_3, null);

			String strdate = null;
			// Pattern gives an abbreviated month, the day, a spaced comma, the year, then 12-hour
			// time with AM/PM, in the device locale.
			SimpleDateFormat sdf = new SimpleDateFormat("MMM d , yyyy, h:mm a",
					Locale.getDefault());
			// With no timestamp, strdate stays null and the time view receives null.
			if (alertItem.getTimestamp() != null) {
				strdate = sdf.format(alertItem.getTimestamp().getTime());
			}

			if (v != null) {
				TextView userView = (TextView) v.findViewById(R.id.tvUser);
				// The user field is always blanked for alerts.
				if (userView != null)
					userView.setText("");

				TextView timeView = (TextView) v.findViewById(R.id.tvTime);
				if (timeView != null)
					timeView.setText(strdate);

				TextView bodyView = (TextView) v.findViewById(R.id.tvBody);
				if (bodyView != null) {
					String msgBody = alertItem.getAlertBody();
					// A null body leaves whatever text the row layout already holds.
					if (msgBody != null)
						bodyView.setText(msgBody);
				}
			}

			// Set an item click handler offering delete and purge
			ListView lv = (ListView) parent;
			// Each getView call reinstalls this listener on the parent ListView and the last one
			// wins; they behave the same because they act on the tapped position they are given.
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> lv, View v,
						final int position, long id) {
					AlertDialog.Builder alertChoice = new AlertDialog.Builder(
							AlertTab.this);
					final CharSequence[] alertItems = {
							AlertTab.this.getString(R.string.label_delete),
							AlertTab.this
									.getString(R.string.label_msgs_purge) };
					alertChoice.setItems(alertItems,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int item) {
									// The chosen action is identified by comparing its label text
									// with the string resources.
									final String value = alertItems[item]
											.toString();

									if (AlertTab.this
											.getString(R.string.label_delete)
											.equals(value)) {
										AlertDialog.Builder alert = new AlertDialog.Builder(
												AlertTab.this);
										alert.setTitle(AlertTab.this
												.getString(R.string.label_msg_delete_title));
										alert.setMessage(AlertTab.this
												.getString(R.string.label_msg_delete_message));
										alert.setPositiveButton(
												AlertTab.this
														.getString(R.string.label_yes),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														// The database delete runs on a worker thread. The
														// adapter refresh is posted back with runOnUiThread
														// because notifyDataSetChanged has to run on the UI
														// thread, and so is the list change the adapter reads.
														final AlertItem tappedAlert = SingletonAlertHelper.alerts
																.get(position);
														new Thread(
																new Runnable() {
																	public void run() {
																		UserDBHelper db = UserHelper
																				.getCurrentUserDB();
																		if (db != null) {
																			// id of the clicked alert, not of the last rendered row
																			int msgId = tappedAlert
																					.getAlertId();
																			AlertMobileDTOStorage
																					.deleteAlertById(
																							db,
																							msgId);
																		}
																		// The alert leaves the in-memory list even when
																		// there is no current user database, so it
																		// disappears from the screen either way. It is
																		// found by identity: alerts sent in this session
																		// share an empty GUID, which equals compares.
																		runOnUiThread(new Runnable() {
																			@Override
																			public void run() {
																				// Only the first identical entry is removed; if a
																				// purge has already emptied the list, nothing is
																				// removed and the adapter simply refreshes.
																				for (int i = 0; i < SingletonAlertHelper.alerts.size(); i++) {
																					if (SingletonAlertHelper.alerts.get(i) == tappedAlert) {
																						SingletonAlertHelper.alerts.remove(i);
																						break;
																					}
																				}
																				m_alertAdapter
																						.notifyDataSetChanged();
																			}
																		});
																	}
																}).start();

													}
												});

										// Declining just closes the confirmation, with no change.
										alert.setNegativeButton(
												AlertTab.this
														.getString(R.string.label_no),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {

													}
												});
										alert.show();
									} else if (AlertTab.this
											.getString(
													R.string.label_msgs_purge)
											.equals(value)) {
										// Purge asks for no confirmation: it deletes every stored
										// alert when a user database exists, then always empties
										// the in-memory list on the UI thread.
										new Thread(new Runnable() {
											public void run() {
												UserDBHelper db = UserHelper
														.getCurrentUserDB();
												if (db != null) {
													AlertMobileDTOStorage
															.deleteAllAlerts(db);

												}
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														SingletonAlertHelper.alerts
																.clear();
														m_alertAdapter
																.notifyDataSetChanged();
													}
												});
											}
										}).start();
									}
								}
							});
					alertChoice.show();
				}
			});

			return v;
		}

		@Override
		public int getCount() {
			// Reading the count also shows or hides the empty-list label, so each adapter refresh
			// keeps that label in step with the list size.
			int size = SingletonAlertHelper.alerts.size();

			TextView noResultsView = (TextView) findViewById(R.id.textViewNoResults);
			if (size > 0) {
				noResultsView.setVisibility(View.GONE);
			} else {
				noResultsView.setVisibility(View.VISIBLE);
			}
			return size;
		}

		@Override
		public AlertItem getItem(int position) {
			// Reads the shared list, matching what getView renders at the same position.
			return SingletonAlertHelper.alerts.get(position);
		}

	}

}

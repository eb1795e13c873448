/*
 * Presents the app's preference screen and reacts to edits of its entries. On creation it loads
 * the preference layout, hides entries and categories according to app options, and attaches
 * listeners that open dialogs, send a broadcast, start dial or email intents or launch a log task.
 * Summaries are refreshed from the default SharedPreferences through updateSummaries whenever a
 * stored value changes. Choosing a data source calls DeviceHelper.getDataSources, whose callback
 * onDataSourceDone either applies a single returned source at once or posts the list through
 * mHandler to displayDataSourceDialog, which calls showDialog so onCreateDialog builds the
 * chooser. A changed theme, a changed data source or address, or a file purge ends in forceLogout,
 * which finishes the activity with RESULT_FIRST_USER.
 */
package com.vellevan.collectlibrary;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.analytics.tracking.android.EasyTracker;
import com.vellevan.collectlibrary.controls.AddressDialog;
import com.vellevan.collectlibrary.controls.DataSourceDialog;
import com.vellevan.collectlibrary.controls.DeviceNameDialog;
import com.vellevan.collectlibrary.controls.ErrorDialog;
import com.vellevan.collectlibrary.controls.LookupItem;
import com.vellevan.collectlibrary.helpers.AppHelper;
import com.vellevan.collectlibrary.helpers.CollectLogTask;
import com.vellevan.collectlibrary.helpers.DeviceHelper;
import com.vellevan.collectlibrary.helpers.FileUtils;
import com.vellevan.collectlibrary.helpers.ProgramHelper;
import com.vellevan.collectlibrary.helpers.ReportHelper;
import com.vellevan.collectlibrary.helpers.UserHelper;
import com.vellevan.collectlibrary.helpers.WebServiceHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;

/**
 * Registers itself as the shared preference listener and as the DeviceHelper data source and
 * register listener in onCreate, and detaches from both in onDestroy.
 */
public class SettingsActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		DeviceHelper.OnDataSourceDoneListener, DeviceNameDialog.OnDeviceNameEventListener,
		DeviceHelper.OnRegisterDoneListener {
	public static final String EXTRA_PREFS_INTENT = "prefsIntent"; //$NON-NLS-1$
	public static final int REQUEST_CODE_SETTINGS = 55; // any kind of an int
	/**
	 * Managed dialog ids passed to showDialog and switched on in onCreateDialog; the values only
	 * have to differ from each other.
	 */
	public static final int ADDRESS_DIALOG_ID = 240; // any kind of an int
	public static final int DATASOURCE_DIALOG_ID = 241; // any kind of an int
	/**
	 * The what code of the only message mHandler acts on.
	 */
	private static final int DATASOURCE_DLG_SHOW = 0;
	/**
	 * Key of the purge preference, which onCreate removes from the Help category.
	 */
	private static final String PURGE_FILES = "purgeFiles"; //$NON-NLS-1$
	public static final int PURGE_FILES_ID = 242; // any kind of an int
	/**
	 * Data source strings are split on the colon into a source value and its label, e.g.
	 * "PROD:Production" gives ["PROD", "Production"].
	 */
	private final static Pattern COLON_PATTERN = Pattern.compile(":");//$NON-NLS-1$

	/**
	 * Sends the data source and registration requests whose results come back through
	 * onDataSourceDone and onRegisterDone.
	 */
	private DeviceHelper devHelper;
	/**
	 * Address dialog built by onCreateDialog; the data source answer handler reads its address,
	 * and null means no address was entered this round.
	 */
	private AddressDialog addrDlg;
	private SharedPreferences settings;
	/**
	 * Theme name last applied, compared in the theme listener so that picking the same theme does
	 * not force a logout.
	 */
	private String currentTheme;
	private DataSourceDialog dataSourceAlert;
	/**
	 * List from the server, stored by displayDataSourceDialog before showDialog so that
	 * onCreateDialog can read it.
	 */
	private List<String> dataSourceChoices;
	/**
	 * Rate last broadcast; it starts null so the first rate selection always broadcasts.
	 */
	private String currentRate;
	private DeviceNameDialog devNameDlg;
	/**
	 * Built in onCreate on the thread running it, so the data source chooser is shown on that
	 * thread whatever thread onDataSourceDone runs on.
	 */
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Get the theme preference and set the theme
		AppHelper.applySharedTheme(this);
		// The theme is applied before super.onCreate because Android reads it when the window and
		// its views are created.
		Application app = getApplication();
		app.setTheme(AppHelper.getThemeResource(AppHelper.getTheme(this)));
		super.onCreate(savedInstanceState);
		Context ctx = CollectApp.getCollectContext();
		// Get the app's default prefs
		settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Every later change to any stored preference calls onSharedPreferenceChanged, which
		// refreshes all summaries.
		settings.registerOnSharedPreferenceChangeListener(this);
		devHelper = new DeviceHelper();
		devHelper.setOnDataSourceDoneListener(this);
		devHelper.setOnRegisterDoneListener(this);
		addrDlg = null;
		currentTheme = AppHelper.getTheme(this);
		dataSourceAlert = null;
		dataSourceChoices = null;
		currentRate = null;
		// Default result for the caller; only forceLogout replaces it with RESULT_FIRST_USER.
		setResult(RESULT_OK);
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.layout.preferences);
		// Update summaries
		updateSummaries();
		// remove purge files preference if it exists
		Preference purgeFiles = (Preference) findPreference(PURGE_FILES);
		// The purge entry is removed only when both it and the Help category exist.
		if (null != purgeFiles) {
			PreferenceCategory helpCategory = (PreferenceCategory) findPreference("Help");//$NON-NLS-1$
			if (null != helpCategory)
				helpCategory.removePreference(purgeFiles);
		}
		// Set a listener on click of the service address
		Preference svcAddPref = findPreference("eSvrciAedderss");//$NON-NLS-1$
		// With showServAddPref false the address entry is taken out of the Device category;
		// otherwise a click opens the address dialog and a change clears program data.
		if (null != svcAddPref
				&& AppHelper.appInfo.appOptions.showServAddPref == false) {
			PreferenceCategory mCategory = (PreferenceCategory) findPreference("Device");//$NON-NLS-1$
			if (mCategory != null)
				mCategory.removePreference(svcAddPref);
		}
		else if (null != svcAddPref) {
			svcAddPref
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference arg0) {
							// Returning true marks the click as handled.
							showDialog(ADDRESS_DIALOG_ID);
							return true;
						}
					});
			svcAddPref
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference arg0,
								Object arg1) {
							// Program data is cleared each time the stored address changes through
							// this entry.
							ProgramHelper.clearProgramData();
							updateSummaries();
							return true;
						}
					});
		}
		// Set a listener on click of the theme
		final ListPreference themePref = (ListPreference) findPreference("theme_preference");//$NON-NLS-1$
		if (null != themePref) {
			themePref.setSummary(themePref.getValue());
			themePref
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference arg0,
								Object arg1) {
							final String newTheme = (String) arg1;
							// Only a theme different from currentTheme refreshes summaries and
							// forces a logout; the same theme returns true with no other effect.
							if (!currentTheme.equals(newTheme)) {
								updateSummaries();
								themePref.setSummary(themePref.getValue());
								currentTheme = newTheme;
								forceLogout();
							}
							return true;
						}
					});
		}
		// Set a listener on change of the message rate
		final ListPreference messagePref = (ListPreference) findPreference("message_preference");//$NON-NLS-1$
		if (null != messagePref) {
			// Shows "60" when no rate has been stored.
			messagePref.setSummary(settings.getString("message_preference", "60"));//$NON-NLS-1$ //$NON-NLS-2$
			messagePref
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference arg0,
								Object arg1) {
							String newRate = (String) arg1;
							// Broadcasts only when the selected rate differs from the one last
							// sent, e.g. choosing "60" twice sends one broadcast.
							if (currentRate == null
									|| !currentRate.equals(newRate)) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.vellevan.rdmscollect.intent.action.RATE_RECEIVER");//$NON-NLS-1$
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								broadcastIntent.putExtra("rate", newRate);//$NON-NLS-1$
								sendBroadcast(broadcastIntent);
								currentRate = newRate;
							}
							messagePref.setSummary(currentRate);
							return true;
						}
					});
		}

		// Remove the Message category
		PreferenceCategory msgCategory = (PreferenceCategory) findPreference("Message");//$NON-NLS-1$
		// The Message category is removed from the screen whenever it and the screen exist.
		if (msgCategory != null && getPreferenceScreen() != null)
			getPreferenceScreen().removePreference(msgCategory);
		// Set a listener on click of the data source
		Preference dataSrcPref = findPreference("adatoSruec");//$NON-NLS-1$
		// With showDSPref false the data source entry is removed; otherwise a click fetches the
		// source list.
		if (null != dataSrcPref
				&& AppHelper.appInfo.appOptions.showDSPref == false) {
			PreferenceCategory mCategory = (PreferenceCategory) findPreference("Device");//$NON-NLS-1$
			if (mCategory != null)
				mCategory.removePreference(dataSrcPref);
		}
		else if (null != dataSrcPref) {
			dataSrcPref.setSummary(settings.getString("adatoSruec", ""));//$NON-NLS-1$ //$NON-NLS-2$
			dataSrcPref
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference arg0) {
							// When unsent reports exist, the user must confirm first: Yes fetches
							// the source list and No does nothing.
							if (ReportHelper.UnsentReports()) {
								AlertDialog.Builder alert = new AlertDialog.Builder(
										SettingsActivity.this);

								alert.setTitle(getString(R.string.label_clr_asmnt_prompt_title));
								alert.setMessage(getString(R.string.label_clr_asmnt_prompt_message));

								alert.setPositiveButton(
										getString(R.string.label_yes),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												// The result arrives asynchronously in
												// onDataSourceDone.
												devHelper.getDataSources(null,
														null, null);
											}
										});

								alert.setNegativeButton(
										getString(R.string.label_no),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
											}
										});
								alert.show();
							}
							else {
								devHelper.getDataSources(null, null, null);
							}
							return true;
						}
					});
		}
		// Set a listener on click of the helpdesk call option
		Preference callGRTPref = findPreference("callGrt");//$NON-NLS-1$
		if (null != callGRTPref) {
			callGRTPref
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference arg0) {
							final Resources res = CollectApp
									.getCollectResources();
							// ACTION_DIAL opens the dialer with the helpdesk number filled in;
							// devices without a phone get an alert showing the number instead.
							if (hasPhoneAbility()) {
								String phoneCall = "tel:" + res.getString(R.string.label_helpdesk_phone);//$NON-NLS-1$
								Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
								phoneIntent.setData(Uri.parse(phoneCall));
								startActivity(phoneIntent);
							}
							else {
								AlertDialog.Builder dlg = new AlertDialog.Builder(
										SettingsActivity.this);
								dlg.setMessage(res.getString(
										R.string.error_no_phone,
										res.getString(R.string.label_helpdesk_phone)));
								dlg.setPositiveButton(res.getString(R.string.label_ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface arg0, int arg1) {
											}
										});
								dlg.show();
							}
							return true;
						}
					});
		}
		// Set a listener on click of the helpdesk email option
		Preference emailGRTPref = findPreference("emailGRT");//$NON-NLS-1$
		if (null != emailGRTPref) {
			emailGRTPref
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference arg0) {
							final Resources res = CollectApp
									.getCollectResources();
							// EXTRA_EMAIL takes an array of addresses, so the single helpdesk
							// address is wrapped in one.
							String[] helpdeskEmail = { res
									.getString(R.string.label_helpdesk_email) };
							Intent emailIntent = new Intent(Intent.ACTION_SEND);
							emailIntent.setType("plain/text");//$NON-NLS-1$
							emailIntent.putExtra(Intent.EXTRA_EMAIL,
									helpdeskEmail);
							// The chooser lets the user pick which app sends the message.
							startActivity(Intent.createChooser(emailIntent,
									res.getString(R.string.label_send_email)));
							return true;
						}
					});
		}
		// Set a listener on the Send Log option
		Preference sendLogPref = findPreference("sendLog2GRT");//$NON-NLS-1$
		if (null != sendLogPref) {
			sendLogPref
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference arg0) {
							// start async task
							new CollectLogTask(SettingsActivity.this, null)
									.execute();
							return true;
						}
					});
		}
		// Set a listener on click of the device name
		devNameDlg = null;
		Preference devNamePref = findPreference("DeviceName");//$NON-NLS-1$
		if (null != devNamePref) {
			// The click is consumed with no action; a change to the stored name only refreshes
			// summaries.
			devNamePref
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference arg0) {
							return true;
						}
					});
			devNamePref
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference arg0,
								Object arg1) {
							updateSummaries();
							return true;
						}
					});
		}
		// Update the image summaries
		ListPreference imagePref = (ListPreference) findPreference("image_preference");//$NON-NLS-1$
		if (null != imagePref)
			imagePref.setSummary(imagePref.getValue());
		imagePref = (ListPreference) findPreference("chunkSize");//$NON-NLS-1$
		// chunkSize shows its display entry, while image_preference shows its raw value.
		if (null != imagePref)
			imagePref.setSummary(imagePref.getEntry());
		PreferenceCategory mCategory = (PreferenceCategory) findPreference("Image");//$NON-NLS-1$
		// The Image category is removed from the screen after its summaries are set.
		if (null != mCategory && getPreferenceScreen() != null)
			getPreferenceScreen().removePreference(mCategory);

		// Create and initialize the handler
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only DATASOURCE_DLG_SHOW is acted on, with msg.obj holding the source list; any
				// other code is logged and dropped.
				switch (msg.what) {
				case DATASOURCE_DLG_SHOW:
					@SuppressWarnings("unchecked")
					List<String> obj = (List<String>) msg.obj;
					displayDataSourceDialog(obj);
					break;
				default:
					Log.w("MyTag", "Warning: message type \"" + msg.what //$NON-NLS-1$ //$NON-NLS-2$
							+ "\" not supported"); //$NON-NLS-1$
					break;
				}
			}
		};
		// Set listeners on the various syncing info prefs
		Preference lastSyncRequestPref = findPreference("syncLastRequest");//$NON-NLS-1$
		if (null != lastSyncRequestPref) {
			lastSyncRequestPref
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference arg0,
								Object arg1) {
							updateSummaries();
							return true;
						}
					});
		}
		Preference lastSyncResponePref = findPreference("syncLastResponse");//$NON-NLS-1$
		if (null != lastSyncResponePref) {
			lastSyncResponePref
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference arg0,
								Object arg1) {
							updateSummaries();
							return true;
						}
					});
		}
		Preference lastSyncTimeoutPref = findPreference("syncTimeouts");//$NON-NLS-1$
		if (null != lastSyncTimeoutPref) {
			lastSyncTimeoutPref
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference arg0,
								Object arg1) {
							updateSummaries();
							return true;
						}
					});
		}
		Preference lastSyncAsmntsPref = findPreference("syncAssessments");//$NON-NLS-1$
		if (null != lastSyncAsmntsPref) {
			lastSyncAsmntsPref
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference arg0,
								Object arg1) {
							updateSummaries();
							return true;
						}
					});
		}
		Preference lastSyncMsgsPref = findPreference("syncMessages");//$NON-NLS-1$
		if (null != lastSyncMsgsPref) {
			lastSyncMsgsPref
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference arg0,
								Object arg1) {
							updateSummaries();
							return true;
						}
					});
		}
		ActionBar actionBar = getActionBar();
		// Shows the up arrow, handled as back in onOptionsItemSelected.
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with CollectApp.activityPaused in onPause.
		CollectApp.activityResumed();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics tracking starts here and stops in onStop.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		CollectApp.activityPaused();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {
		// The up arrow behaves exactly like back, so it plays the same slide animation.
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		return retVal;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called after super.onBackPressed so the slide animation replaces the default exit
		// transition.
		overridePendingTransition(R.anim.left_slide_out, R.anim.right_slide_in);
	}

	/*
	 * Updates the summaries of all the preferences
	 */
	private void updateSummaries() {
		// Update the RDMSCollect version number
		Preference versionPref = findPreference("versionPref");//$NON-NLS-1$
		if (null != versionPref)
			versionPref.setSummary(DeviceHelper.RDMSVersion);
		// Update the WebService version number
		versionPref = findPreference("serviceVersionPref");//$NON-NLS-1$
		if (null != versionPref)
			versionPref.setSummary(WebServiceHelper.getDefaultServiceVersion());
		// Update the theme
		Preference themePref = findPreference("theme_preference");//$NON-NLS-1$
		if (null != themePref)
			themePref.setSummary(settings.getString("theme_preference", "")); //$NON-NLS-1$ //$NON-NLS-2$
		// Update the device ID
		Preference devicePref = findPreference("DeviceId");//$NON-NLS-1$
		if (null != devicePref)
			devicePref.setSummary(settings.getString("DeviceId", ""));//$NON-NLS-1$//$NON-NLS-2$
		// Update the device name
		devicePref = findPreference("DeviceName");//$NON-NLS-1$
		if (null != devicePref)
			devicePref.setSummary(settings.getString("DeviceName", ""));//$NON-NLS-1$//$NON-NLS-2$
		// Update the address of the web service
		devicePref = findPreference("eSvrciAedderss");//$NON-NLS-1$
		if (null != devicePref)
			devicePref
					.setSummary(settings.getString("eSvrciAedderss", ""));//$NON-NLS-1$//$NON-NLS-2$
		// Update the data source
		devicePref = findPreference("adatoSruec");//$NON-NLS-1$
		if (null != devicePref)
			devicePref.setSummary(settings.getString("adatoSruec", ""));//$NON-NLS-1$//$NON-NLS-2$
		// Update the image measurements
		ListPreference imagePref = (ListPreference) findPreference("image_preference");//$NON-NLS-1$
		if (null != imagePref)
			imagePref.setSummary(imagePref.getValue());
		imagePref = (ListPreference) findPreference("chunkSize");//$NON-NLS-1$
		if (null != imagePref)
			imagePref.setSummary(imagePref.getEntry());
		// Update the syncing info summaries
		Preference syncingPref = findPreference("syncLastRequest");//$NON-NLS-1$
		if (null != syncingPref)
			syncingPref
					.setSummary(settings.getString("syncLastRequest", ""));  // NON-NLS-1$//$NON-NLS-2$
		syncingPref = findPreference("syncLastResponse");//$NON-NLS-1$
		if (null != syncingPref)
			syncingPref
					.setSummary(settings.getString("syncLastResponse", "")); // NON-NLS-1$ //$NON-NLS-2$
		syncingPref = findPreference("syncTimeouts");//$NON-NLS-1$
		if (null != syncingPref)
			syncingPref
					.setSummary(Integer.toString(settings.getInt("syncTimeouts",  // NON-NLS-1$
							0)));
		syncingPref = findPreference("syncAssessments");//$NON-NLS-1$
		if (null != syncingPref)
			syncingPref
					.setSummary(Integer.toString(settings.getInt(
							"syncAssessments", 0)));//$NON-NLS-1$
		syncingPref = findPreference("syncMessages");//$NON-NLS-1$
		if (null != syncingPref)
			syncingPref
					.setSummary(Integer.toString(settings.getInt("syncMessages",  // NON-NLS-1$//$NON-NLS-2$
							0)));
	}

	/*
	 * This builds a dialog box...
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// The framework calls this on the first showDialog for an id and reuses the result until
		// removeDialog; a null return means no dialog is shown.
		Dialog dialog = null;
		switch (id) {
		case ADDRESS_DIALOG_ID:
			addrDlg = new AddressDialog(SettingsActivity.this, devHelper);
			dialog = addrDlg;
			break;
		case DATASOURCE_DIALOG_ID:
			// If the data source choices got built then display the dialog
			if (null != dataSourceChoices && dataSourceChoices.size() > 0) {
				// Create the answers map
				final Map<String, String> dsMap = buildDataSourceMap(dataSourceChoices);
				// Create a list of look-up items from the map
				List<LookupItem> luItems = new ArrayList<>(25);
				for (Entry<String, String> stringStringEntry : dsMap
						.entrySet()) {
					CharSequence dataSrc = stringStringEntry.getValue();
					LookupItem luItem = new LookupItem(stringStringEntry
							.getKey(), dataSrc.toString());
					luItems.add(luItem);
				}
				// An earlier chooser is removed from the managed set and dismissed before the new
				// one replaces it.
				if (null != dataSourceAlert) {
					removeDialog(DATASOURCE_DIALOG_ID);
					dataSourceAlert.dismiss();
					dataSourceAlert = null;
				}
				dataSourceAlert = new DataSourceDialog(this,
						getString(R.string.label_select_datasrc), luItems,
						new DataSourceDialog.OnAnswerEventListener() {
							@Override
							public void answerEvent(String answer) {
								// Stays empty when no address dialog exists, in which case any
								// non-empty previous address also counts as a change below.
								String url = "";//$NON-NLS-1$
								String prevUrl = WebServiceHelper
										.getServiceAddress();
								// The entered address is applied first and its managed dialog
								// removed, so the next address click builds a new one.
								if (addrDlg != null) {
									url = addrDlg.getAddress();
									WebServiceHelper.setServiceAddress(url);
									removeDialog(ADDRESS_DIALOG_ID);
								}
								// Get the data source setting
								String value = dsMap.get(answer);
								// If it hasn't changed then bail
								if (null != value
										&& (!value
												.equals(WebServiceHelper
														.getDataSource()) || !url
												.equals(prevUrl))) {
									// Otherwise set it and update summaries
									WebServiceHelper.setDataSource(value);
									// Then clear all the data
									ProgramHelper.clearProgramData();
									// Summaries
									updateSummaries();
									// And make them log again
									forceLogout();
								}
								// Removing the dialog makes the next showDialog rebuild it from
								// the latest choices.
								removeDialog(DATASOURCE_DIALOG_ID);
							}
						});
				// Not cancelable, so the chooser closes only after the user picks a source.
				dataSourceAlert.setCancelable(false);
				dialog = dataSourceAlert;
			}
			break;
		case PURGE_FILES_ID:
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert
					.setMessage(getString(R.string.label_prefs_help_confirm_purge_files));
			alert.setTitle(getString(R.string.label_appname));
			alert.setPositiveButton(R.string.label_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface,
								int i) {
							// Removed before purging so a later request rebuilds the confirmation.
							SettingsActivity.this.removeDialog(PURGE_FILES_ID);
							// Files are purged, then the service address is reset, then the user
							// is logged out.
							FileUtils.purgeAll();
							// Reset the adrress
							WebServiceHelper.resetServiceAddress();
							// Then make 'em log again
							forceLogout();
						}
					});
			// A null listener means No only dismisses the prompt.
			alert.setNegativeButton(R.string.label_no, null);
			dialog = alert.create();
			break;
		default:
			break;
		}
		return dialog;
	}

	/*
	 * Displays a confirmation dialog and forces a logout once it is
	 * acknowledged.
	 */
	private void forceLogout() {
		// Make 'em log again
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		// Only OK sets RESULT_FIRST_USER and finishes; closing the alert any other way leaves the
		// RESULT_OK set in onCreate.
		alert.setTitle(R.string.label_appname);
		alert.setMessage(R.string.label_prefs_logging_out);
		alert.setPositiveButton(R.string.label_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						setResult(RESULT_FIRST_USER);
						finish();
					}
				});
		AlertDialog confirmLogout = alert.create();
		confirmLogout.show();
	}

	/* Clean everything up! */
	private static void unbindDrawables(View view) {
		// Clearing the background callback lets a drawable no longer call back into the view.
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		// Children are handled depth first before their parent group is emptied.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			// Some ViewGroups throw on removeAllViews, so that exception is caught and ignored.
			try {
				((ViewGroup) view).removeAllViews();
			}
			catch (UnsupportedOperationException e) {
				// AdapterViews, ListViews and potentially other ViewGroups
				// don't support the removeAllViews operation
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stop listening for preference changes
		settings.unregisterOnSharedPreferenceChangeListener(this);
		// Release the drawables of the content views
		View v = findViewById(android.R.id.content);
		// Walks the whole content view tree from its root.
		unbindDrawables(v);
		if (null != settings) {
			settings = null;
		}
		// Unregister this as a listener for all device helper events
		if (null != devHelper) {
			// Listeners are detached so that late DeviceHelper results cannot call back into this
			// activity.
			devHelper.setOnDataSourceDoneListener(null);
			devHelper.setOnRegisterDoneListener(null);
			devHelper = null;
		}
		if (null != addrDlg) {
			addrDlg.dismiss();
			addrDlg = null;
		}
		if (null != dataSourceAlert) {
			dataSourceAlert.dismiss();
			dataSourceAlert = null;
		}
		if (null != dataSourceChoices) {
			dataSourceChoices.clear();
			dataSourceChoices = null;
		}
		if (null != mHandler) {
			mHandler = null;
		}
		if (null != devNameDlg) {
			// The listener is cleared before dismissing so dismissal does not call back into this
			// activity.
			devNameDlg.setListener(null);
			devNameDlg.dismiss();
			devNameDlg = null;
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences arg0, String arg1) {
		// Any changed key refreshes every summary rather than only the one that changed.
		updateSummaries();
	}

	@Override
	public void onDataSourceDone(boolean result, List<String> dataSources,
			String url, String user, String pass) {
		if (result) {
			// Set the user name and password, if any
			if (user != null)
				UserHelper.setCurrentUser(user, pass);
			// Captured before the new address is stored so the single-source branch can compare
			// against it.
			String oldUrl = WebServiceHelper.getServiceAddress();
			if (url != null && !url.isEmpty())
				WebServiceHelper.setServiceAddress(url);
			// With exactly one source there is no chooser: its value before the colon is applied
			// directly if it or the address changed.
			if (dataSources.size() == 1) {
				String[] dataSource = COLON_PATTERN.split(dataSources.get(0));
				// E.g. old address "a", new address "b" counts as a change even when the source is
				// the same.
				if ((url != null && !url.equals(oldUrl))
						|| !dataSource[0].equals(WebServiceHelper
								.getDataSource())) {
					// Clear any user specific data
					UserHelper.deleteMyDataSource();
					ProgramHelper.clearProgramData();
					WebServiceHelper.setDataSource(dataSource[0]);
					updateSummaries();
					forceLogout();
				}
				else {
					// Nothing changed, so the user is told there is only one data source to
					// choose.
					AlertDialog.Builder bld = new AlertDialog.Builder(
							SettingsActivity.this);
					bld.setMessage(getString(R.string.error_one_datasrc_msg));
					bld.setTitle(getString(R.string.error_one_datasrc_title));
					addrDlg = null;
					AlertDialog ad = bld.create();
					ad.show();
				}
			}
			else {
				// Clear any user specific data
				UserHelper.deleteMyDataSource();
				ProgramHelper.clearProgramData();
				if (url != null && !url.isEmpty())
					WebServiceHelper.setServiceAddress(url);
				// Ask the handler to show the data source dialog
				Message msg = Message.obtain();
				if (null != msg) {
					msg.what = DATASOURCE_DLG_SHOW;
					msg.obj = dataSources;
					// Delivered to mHandler, which passes the list to displayDataSourceDialog.
					mHandler.sendMessage(msg);
				}
			}
		}
		else {
			addrDlg = null;
			ErrorDialog.displayErrorDialog(SettingsActivity.this, DeviceHelper
					.getLastDataSourceError(), getString(R.string.error_one_datasrc_title));
		}
	}

	/**
	 * This builds a look-up map of answers and the data source from the list of
	 * data source strings passed into it.
	 * 
	 * @param io_dataSources
	 *            The list of data source strings returned from the server.
	 * @return The map of answers in a look-up map (as String, String).
	 */
	private static Map<String, String> buildDataSourceMap(
			List<String> io_dataSources) {
		// Build map of options -> values for multiple data sources
		Map<String, String> retVal = new LinkedHashMap<>(20);
		for (String value : io_dataSources) {
			// Entries without a colon, or with nothing after it such as "X:", split into fewer
			// than two parts and are skipped; any third part is ignored.
			String[] dsItem = COLON_PATTERN.split(value);
			if (null != dsItem && dsItem.length >= 2) {
				retVal.put(dsItem[1], dsItem[0]);
			}
		}
		return retVal;
	}

	/**
	 * This shows the dialog prompting the user to enter a device name.
	 */
	private void showDeviceDialog(final boolean i_makeCancelable) {
		Preference devNamePref = (Preference) findPreference("DeviceName");//$NON-NLS-1$
		if (null != devNamePref) {
			CharSequence seq = (CharSequence) devNamePref.getSummary();
			String summary = null;
			if (null != seq)
				summary = seq.toString();
			devNameDlg = new DeviceNameDialog(this, summary, i_makeCancelable,
					devHelper);
			if (false == devNameDlg.clickThroughBypass()) {
				devNameDlg.show();
			}
			else {
				devNameDlg = null;
			}
		}
	}

	/*
	 * Displays the data source list dialog.
	 */
	private void displayDataSourceDialog(final List<String> dataSources) {
		// Stored before showDialog because onCreateDialog reads the field rather than receiving
		// the list.
		dataSourceChoices = dataSources;
		showDialog(DATASOURCE_DIALOG_ID);
	}

	/**
	 * Determine if the device has phone capabilities.
	 * 
	 * @return True if the device has a phone type, false otherwise.
	 */
	private boolean hasPhoneAbility() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Devices without a telephony radio report PHONE_TYPE_NONE.
		return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public void deviceNameDialogClosed() {
		if (null != devNameDlg) {
			devNameDlg = null;
		}
	}

	@Override
	public void onRegisterDone(boolean result) {
		if (result) {
			if (null != devNameDlg) {
				devNameDlg.dismiss();
			}
		}
		else {
			String regError = DeviceHelper.getLastRegError();
			if (regError.contains("Device name in use")) {
				AlertDialog.Builder bld = new AlertDialog.Builder(this);
				final Resources res = CollectApp.getCollectResources();
				bld.setTitle(res.getString(R.string.error_device_name_exists_title));
				bld.setMessage(res.getString(R.string.error_device_name_exists_msg,
								res.getString(R.string.label_use),
								res.getString(R.string.label_new)));
				bld.setPositiveButton(res.getString(R.string.label_use),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								String username = UserHelper
										.getCurrentUsername();
								String password = UserHelper
										.getCurrentPassword();
								// Use fetches the device record for the existing name with the
								// current user's credentials, then closes the name dialog.
								devHelper.getDeviceInfoNew(
										SettingsActivity.this, DeviceHelper
												.getDeviceName(), username,
										password);
								if (null != devNameDlg) {
									devNameDlg.dismiss();
								}
							}
						});
				bld.setNeutralButton(res.getString(R.string.label_new),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								// New only cancels this alert, leaving the name dialog open to
								// enter another name.
								if (null != arg0)
									arg0.cancel();
							}
						});
				// Not cancelable, so the user must choose Use or New.
				bld.setCancelable(false);
				AlertDialog ad = bld.create();
				ad.show();
			}
			else {
				deviceNameDialogClosed();
			}
		}
	}
}

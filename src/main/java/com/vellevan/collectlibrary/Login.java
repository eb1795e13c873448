/*
 * Runs the sign-in screen: it reads a username and password, sets up push notifications in the
 * background, and then registers the device against a data source. If the user's data source isn't
 * known yet, it first asks the server for the user's data sources. Control runs from startLogin to
 * InitRegistrationTask, then to handleClickAfterCloudRegistration, then to the DeviceHelper
 * callbacks, then to loginSuccess, and ends in the dashboard or a file migration. When
 * registration fails for a reason other than a device-name clash, verifyOffline checks the
 * credentials against a local database. Both background tasks replace the shared progress dialog
 * field, and the static serviceAddress holds the address used by the current attempt.
 */
package com.vellevan.collectlibrary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.vellevan.collectlibrary.controls.DeviceNameDialog;
import com.vellevan.collectlibrary.controls.ErrorDialog;
import com.vellevan.collectlibrary.controls.LookupDialog;
import com.vellevan.collectlibrary.controls.LookupItem;
import com.vellevan.collectlibrary.controls.MigrateFilesDialogFragment;
import com.vellevan.collectlibrary.helpers.AppHelper;
import com.vellevan.collectlibrary.helpers.DatabaseUser;
import com.vellevan.collectlibrary.helpers.DeviceHelper;
import com.vellevan.collectlibrary.helpers.FileUtils;
import com.vellevan.collectlibrary.helpers.ImageHelper;
import com.vellevan.collectlibrary.helpers.NotificationHelper;
import com.vellevan.collectlibrary.helpers.ProgramHelper;
import com.vellevan.collectlibrary.helpers.SingletonReportHelper;
import com.vellevan.collectlibrary.helpers.ToastMaster;
import com.vellevan.collectlibrary.helpers.UserHelper;
import com.vellevan.collectlibrary.helpers.WebServiceHelper;

import java.util.List;
import java.util.Map;

/**
 * DeviceHelper and the dialogs report back through these listener methods, so every server step
 * finishes in a callback on this activity rather than in the method that started it.
 */
public class Login extends ActionBarActivity implements
		DeviceHelper.onDataSourceDoneListenerNew, DeviceHelper.OnRegisterDoneListener,
		DeviceNameDialog.OnDeviceNameEventListener, DeviceHelper.OnDeviceInfoDoneListener, 
		MigrateFilesDialogFragment.OnMigrationDoneListener {

	/**
	 * Passed to showDialog and matched in onCreateDialog to build the user lookup dialog.
	 */
	private static final int LOOKUP_DIALOG_ID = 179;
	/**
	 * Request code for the signup screen, matched in onActivityResult.
	 */
	private static final int SIGNUP_REQ_CODE = 180;
	/**
	 * Static, so it is shared by every instance of this screen; it is set in
	 * handleClickAfterCloudRegistration and set to null in onDestroy.
	 */
	private static String serviceAddress = "";

	private DeviceHelper deviceHelper = null;
	private Button login = null;
	private Button userNames = null;
	private EditText usernameEditText = null;
	private EditText passwordEditText = null;
	/**
	 * Each task constructor replaces this progress dialog with a new one, and onDestroy dismisses
	 * whichever one is current.
	 */
	private ProgressDialog dialog = null;

	private Button info = null;
	private DeviceNameDialog devNameDlg = null;
	private LookupDialog lookupDlg = null;
	public static boolean autologin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int themeId = R.style.LightTheme;
		setTheme(themeId);
		// Resets the report status each time this screen is created, before any layout or login
		// work starts.
		SingletonReportHelper.resetStatus();
		
        // Records shut_down_correctly as true in the default preferences; commit writes it
        // synchronously before the screen continues.
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("shut_down_correctly",true);
        editor.commit();

		// Clears the report adapter's stop-and-logout flag whenever this screen is created.
		ReportAdapter.setShouldStopAndLogout(false);

		// If the dashboard is already running, the login UI is skipped and this activity finishes
		// at once. No layout is set and every view field stays null, which is why onDestroy checks
		// each one for null.
		if (DashboardActivity.isDashboardRunning) {
			startDashboard();
		} else {

			setContentView(R.layout.login);

			info = (Button) findViewById(R.id.app_info);
			info.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Login.showAppInfo(Login.this);
				}
			});

			usernameEditText = (EditText) findViewById(R.id.username);
			passwordEditText = (EditText) findViewById(R.id.password);

			// When the password is shown, Done or Enter on the password field starts the login.
			// When it is hidden, the password views are removed and Done on the username field
			// starts the login instead.
			if (!AppHelper.appInfo.appOptions.hidepw) {
				passwordEditText
						.setOnEditorActionListener(new TextView.OnEditorActionListener() {
							@Override
							public boolean onEditorAction(TextView v,
									int actionId, KeyEvent event) {
								// A soft keyboard reports IME_ACTION_DONE with a null event, while
								// a hardware Enter key arrives as a KeyEvent, so both are
								// accepted. Only ACTION_DOWN counts, so one key press starts the
								// login once instead of twice.
								boolean isDoneAction = actionId == EditorInfo.IME_ACTION_DONE;

								if (!isDoneAction) {
									boolean isEnterDownAction = event != null
											&& event.getAction() == KeyEvent.ACTION_DOWN
											&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
									isDoneAction = isEnterDownAction;
								}

								if (isDoneAction) {
									startLogin();
								}
								// Returning false leaves the event unconsumed, so the widget's
								// default handling still runs.
								return false;
							}
						});
			} else {
				passwordEditText.setVisibility(View.GONE);
				TextView passTV = (TextView) findViewById(R.id.passText);
				passTV.setVisibility(View.GONE);
				usernameEditText
						.setOnEditorActionListener(new TextView.OnEditorActionListener() {
							@Override
							public boolean onEditorAction(TextView v,
									int actionId, KeyEvent event) {
								if (actionId == EditorInfo.IME_ACTION_DONE) {
									startLogin();
								}
								return false;
							}
						});
			}

			deviceHelper = new DeviceHelper();
			deviceHelper.setOnDataSourceDoneListenerNew(this);
			deviceHelper.setOnRegisterDoneListener(this);
			deviceHelper.setOnDeviceInfoDoneListener(this);

			// Runs only on a first creation and not on a recreation from saved state, so the image
			// size and service preferences are set up once per launch.
			if (savedInstanceState == null) {
				ImageHelper.initializeDefaultImageSize();
				ImageHelper.initializeDefaultImageChunkSize();
				WebServiceHelper.initServicePreferences();
			}

			login = (Button) findViewById(R.id.okbutton);
			if (login != null) {
				login.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startLogin();
					}// onClick
				});
			}

			userNames = (Button) findViewById(R.id.button1);
			// Unless hideuser is set, the lookup button opens the managed lookup dialog. If there
			// are no users to pick from, it shows an error alert instead.
			if (!AppHelper.appInfo.appOptions.hideuser) {
				userNames.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (UserHelper.getLookupList().size() > 0) {
							showDialog(LOOKUP_DIALOG_ID);
						} else {
							AlertDialog.Builder bld = new AlertDialog.Builder(
									Login.this);
							Resources res = CollectApp.getCollectResources();
							bld.setMessage(res
									.getString(R.string.error_no_users_msg));
							bld.setTitle(res
									.getString(R.string.error_no_users_title));
							bld.setNeutralButton(R.string.label_ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
							bld.show();
						}
					}
				});
			} else {
				// With the lookup button hidden, the username field is widened to fill the row it
				// shared with the button.
				userNames.setVisibility(View.GONE);
				ViewGroup.LayoutParams params = usernameEditText.getLayoutParams();
				if (params != null) {
					params.width = ViewGroup.LayoutParams.MATCH_PARENT;
					usernameEditText.setLayoutParams(params);
				}
			}

			// Keeps the soft keyboard open and resizes the layout so that the fields stay visible
			// above it.
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
							| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

			// Prefills the last signed-in username. Focus then moves to the password so the user
			// only has to type that.
			String username = UserHelper.getCurrentUsername();
			if (username != null && !username.isEmpty()) {
				usernameEditText.setText(username);
				if (!AppHelper.appInfo.appOptions.hidepw) {
					passwordEditText.requestFocus();
				}
			}
			
			Button signupButton = (Button) findViewById(R.id.signupButton);
			
			// The signup screen opens only when the app option allows it. Its result comes back
			// through onActivityResult with SIGNUP_REQ_CODE.
			if(AppHelper.appInfo.appOptions.showSignupButton && signupButton != null) {
				signupButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent signupInt = new Intent();
						signupInt.setClass(Login.this, SignupActivity.class);
						startActivityForResult(signupInt, SIGNUP_REQ_CODE);
					}
				});
			} else if(signupButton != null) {
				signupButton.setVisibility(View.GONE);
			}
		}
	}

	/*
	 * check if user entered both username and password, then calls the task
	 * that contacts the server
	 */
	private void startLogin() {
		// getUserText has already trimmed the username, and it is lowercased here, so " Alice "
		// becomes "alice". The password is neither trimmed nor lowercased. With hidepw set,
		// getPasswordText returns a fixed non-empty string, so only the username can fail the
		// empty check.
		String username = getUserText();
		String password = getPasswordText();

		username = username.toLowerCase();
		if (username.isEmpty() || password.isEmpty()) {
			createDialog(getString(R.string.label_error),
					getString(R.string.label_login_prompt));
		} else {
			InitRegistrationTask rt = new InitRegistrationTask(username,
					password);
			rt.execute();
		}
	}

	/*
	 * Stores user name used to login as default device name in the
	 * preferences
	 * @param String name
	 * @return boolean true if could access registration Id 
	 */
	private boolean storeUserDeviceName(String name) {
		// Builds the device name from the lowercased login name and the stored registration_id.
		// For example, "Bob" with id "r7" gives "bob_r7". It returns false and writes nothing if
		// no registration id is stored yet.
		boolean retVal = false;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String registrationId = prefs.getString("registration_id", null);
		if (registrationId == null) {
			retVal = false;// could not access registration id to make device
							// name
		} else {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("DeviceName", name.toLowerCase() + "_"
					+ registrationId);
			editor.commit();
			retVal = true;
		}
		return retVal;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Handles only LOOKUP_DIALOG_ID. The dialog lists the known users, and a non-null answer
		// fills the username field. removeDialog drops the cached instance, so the next showDialog
		// rebuilds the list from the current users.
		Dialog result = null;
		switch (id) {
		case LOOKUP_DIALOG_ID:
			List<LookupItem> luItems = UserHelper.getLookupList();
			lookupDlg = new LookupDialog(this, "", luItems, null,
					new LookupDialog.OnAnswerEventListener() {
						@Override
						public void answerEvent(String answer) {

							if (answer != null) {
								usernameEditText.setText(answer);
							}
							removeDialog(LOOKUP_DIALOG_ID);
							lookupDlg = null;
						}
					});
			result = lookupDlg;
			break;
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		// Detaches this activity from the buttons, the text field, DeviceHelper and the dialogs,
		// and drops the references, so that no dialog or view is left pointing at a destroyed
		// activity.
		if (login != null) {
			login.setOnClickListener(null);
			login = null;
		}
		if (userNames != null) {
			userNames.setOnClickListener(null);
			userNames = null;
		}
		if (usernameEditText != null) {
			usernameEditText = null;
		}
		if (passwordEditText != null) {
			passwordEditText.setOnEditorActionListener(null);
			passwordEditText = null;
		}
		if (deviceHelper != null) {
			deviceHelper.setOnDataSourceDoneListenerNew(null);
			deviceHelper.setOnRegisterDoneListener(null);
			deviceHelper.setOnDeviceInfoDoneListener(null);
			deviceHelper = null;
		}
		serviceAddress = null;
		if (devNameDlg != null) {
			devNameDlg.setListener(null);
			devNameDlg.dismiss();
			devNameDlg = null;
		}
		if (lookupDlg != null) {
			lookupDlg.dismiss();
			lookupDlg = null;
		}
		if (info != null) {
			info.setOnClickListener(null);
			info = null;
		}
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reports the activity start to the analytics tracker; onStop reports the matching stop.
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
		// Tells the application that an activity is in the foreground; onPause reports the
		// opposite.
		CollectApp.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		CollectApp.activityPaused();
	}

	/*
	 * Standard way of creating a dialog
	 */
	private void createDialog(String title, String text) {
		// The OK button has no listener, so pressing it only closes the alert.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setPositiveButton(getString(R.string.label_ok), null)
				.setTitle(title).setMessage(text);
		AlertDialog ad = builder.create();
		ad.show();
	}

	/*
	 * listener implementation
	 * 
	 * @param Map<String, String> retVal map of company name and webservice
	 * address
	 * 
	 * @param CharSequence[] choiceArray array of company names
	 * 
	 * @param String username
	 * 
	 * @param String password
	 * 
	 * @param String url
	 */
	@Override
	public void onDataSourceDoneNew(final Map<String, String> retVal,
			final CharSequence[] choiceArray, final String username,
			final String password, final String url) {
		// if everything is ok to find a company name
		if (retVal != null && choiceArray != null && username != null
				&& password != null && url != null) {
			// if the user was only a member of one company
			if (choiceArray.length == 1) {
				// With exactly one data source the choice is skipped, and the user goes straight
				// to naming the device.
				showDeviceDialog();
			} else {
				// the user was a member of 2+ companies
				// pick the company
				AlertDialog.Builder alertChoice = new AlertDialog.Builder(this);
				alertChoice
						.setTitle(getString(R.string.label_select_datasrc_title));
				alertChoice.setItems(choiceArray,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int item) {
								// The tapped label is used as a key into retVal to find its data
								// source. Picking the current data source for the current user
								// changes nothing. Any other pick is saved by SaveDataSourcesTask,
								// which then shows the device dialog itself.
								String value = retVal.get(choiceArray[item]
										.toString());
								if (value != null) {
									if (value.equals(WebServiceHelper
											.getDataSource())
											&& username.equals(UserHelper
													.getCurrentUsername())) {
										// no actual change of data source
										showDeviceDialog();
									} else {
										SaveDataSourcesTask saveDataSources = new SaveDataSourcesTask(
												Login.this, username, password,
												value);
										saveDataSources.execute();
									}
								}
							}
						});
				alertChoice.show();
			}
		} else {// error getting data sources
			// Any null argument is treated as a failure, and the message is the one DeviceHelper
			// recorded for the last data source request.
			String errMsg = DeviceHelper.getLastDataSourceError();
			String errTitle = getString(R.string.error_get_datasrc_title);
			ErrorDialog.displayErrorDialog(this, errMsg, errTitle);
		}
	}

	/*
	 * listener implementation
	 * 
	 * @param boolean result true if successful registering with server, false
	 * if not successful
	 */
	@Override
	public void onRegisterDone(boolean result) {
		// Registration succeeded: the device name dialog is closed and the user is signed in.
		if (result) {
			if (devNameDlg != null) {
				devNameDlg.setListener(null);
				devNameDlg.dismiss();
				devNameDlg = null;
			}
			loginSuccess();
		} else {
			// Any registration error other than a device-name clash falls back to checking the
			// credentials offline.
			if (!DeviceHelper.getLastRegError().contains("Device name in use")) {
				if (devNameDlg != null) {
					devNameDlg.setListener(null);
					devNameDlg.dismiss();
					devNameDlg = null;
				}
				// registration failed, check the credentials offline
				String userText = getUserText().toLowerCase();
				String passText = getPasswordText();
				verifyOffline(userText, passText);
			} else {
				// On a device-name clash, the user can either adopt the existing name ("use") or
				// choose another one ("new").
				AlertDialog.Builder bld = new AlertDialog.Builder(Login.this);
				Resources res = CollectApp.getCollectResources();
				bld.setTitle(res.getString(R.string.error_device_name_exists_title));
				bld.setMessage(res.getString(R.string.error_device_name_exists_msg,
								res.getString(R.string.label_use),
								res.getString(R.string.label_new)));
				bld.setPositiveButton(res.getString(R.string.label_use),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										String username = getUserText();
										String password = getPasswordText();
										// Fetches the existing device's info under the current
										// name; the result arrives in onDeviceInfoDone.
										deviceHelper.getDeviceInfoNew(
												Login.this,
												DeviceHelper.getDeviceName(),
												username, password);
									}
								});
				bld.setNeutralButton(res.getString(R.string.label_new),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										if (dialogInterface != null) {
											dialogInterface.cancel();
										}
										showDeviceDialog();
									}
								});
				// The alert can't be dismissed without a choice, so the login can't stall silently
				// at this point.
				bld.setCancelable(false);
				bld.create().show();
			}
		}

	}

	/*
	 * listener implementation
	 * 
	 * @param boolean result true if successful getting info from server, false
	 * if not successful
	 */
	@Override
	public void onDeviceInfoDone(boolean result) {
		// On success the device dialog is closed and the user is signed in. On failure the error
		// is shown, and its OK button both retries the device info request and reopens the device
		// name dialog.
		if (result) {
			if (devNameDlg != null) {
				devNameDlg.setListener(null);
				devNameDlg.dismiss();
				devNameDlg = null;
			}
			loginSuccess();
		} else {
			AlertDialog.Builder bld = new AlertDialog.Builder(this);
			bld.setTitle("Error");
			bld.setMessage(DeviceHelper.getLastDeviceInfoError());
			bld.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					if (dialogInterface != null)
						dialogInterface.cancel();
					String username = getUserText();
					String password = getPasswordText();
					deviceHelper.getDeviceInfoNew(Login.this,
							DeviceHelper.getDeviceName(), username, password);
					showDeviceDialog();
				}
			});
			bld.create().show();
		}
	}

	/*
	 * On successful login with the server, store the user's password and go
	 * to the dashboard, migrating the files first if needed
	 */
	public void loginSuccess() {
		// Records the signed-in user and the password on a DatabaseUser. The user's DatabaseUser
		// is created when none is known, or else the existing one is reused. A migration is shown
		// first when FileUtils reports that one is needed.
		String userText = getUserText().toLowerCase();
		String passText = getPasswordText();
		UserHelper.setCurrentUser(userText, passText);
		DatabaseUser databaseUser;
		Context ctx = CollectApp.getCollectContext();
		if (!UserHelper.containsMe(userText)) {
			databaseUser = new DatabaseUser(ctx, userText, true);
			databaseUser.setCurrentPassword(passText);
		} else {
			databaseUser = UserHelper.getMe(userText);
			databaseUser.setCurrentPassword(passText);
		}
		boolean needsMigration = FileUtils.needsMigration();
		if (!needsMigration) {
			startDashboard();			
		} else {			
			startMigration();
		}
	}
	
	private void startMigration() {
		// Shows the migration dialog on the UI thread. Its outcome comes back through
		// migrationSuccessful or migrationFailedWithError.
		Runnable migration = new Runnable() {

			@Override
			public void run() {
				MigrateFilesDialogFragment dialogFragment = new MigrateFilesDialogFragment();
				dialogFragment.show(getSupportFragmentManager(), "migration");				
			}
		};
		runOnUiThread(migration);		
	}

	/*
	 * Move to the dashboard activity
	 */
	private void startDashboard() {
		// Finishing this activity means that pressing back in the dashboard doesn't return to the
		// login screen.
		Intent intent = new Intent(this, DashboardActivity.class);
		startActivity(intent);
		finish();
	}

	/*
	 * Used when registration with the server failed: checks that a local
	 * database exists for the user and that the stored password matches
	 * 
	 * @param String userText the first variable to check with the one used at
	 * the definition of the database name
	 * 
	 * @param String passText the password to check with the one in the db
	 */
	private void verifyOffline(String userText, String passText) {
		// The local database for a user is named "db--" plus the username, so "alice" looks for
		// "db--alice". If there is no such database, the last registration error is shown. If
		// there is one, the password must equal the stored one before the dashboard opens. Any
		// exception is reported as an invalid password.
		String userDb = "db--" + userText;
		try {
			int count = 0;
			String[] databaselist = databaseList();
			for (int i = 0; i < databaselist.length; i++) {
				if (databaselist[i].equals(userDb))
					count++;
			}
			if (count == 0) {
				createDialog(getString(R.string.label_error),
						DeviceHelper.getLastRegError());
			} else {
				DatabaseUser databaseUser;
				Context ctx = CollectApp.getCollectContext();
				if (!UserHelper.containsMe(userText)) {
					databaseUser = new DatabaseUser(ctx, userText, true);
				} else {
					databaseUser = UserHelper.getMe(userText);
				}
				String storedPassword = databaseUser.currentPassword();
				if (passText.equals(storedPassword)) {
					UserHelper.setCurrentUser(userText, passText);
					ToastMaster.showLongCenteredToast(Login.this,
							getString(R.string.label_login_usermatch));
					startDashboard();
				} else {
					createDialog(getString(R.string.login_error),
							getString(R.string.error_invalid_password));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			createDialog(getString(R.string.login_error),
					getString(R.string.error_invalid_password));
		}
	}

	/*
	 * Show dialog with the phone's name so it can be used on rdms server
	 * registration
	 */
	private void showDeviceDialog() {
		// When clickThroughBypass returns true, the dialog is never shown and the reference is
		// dropped. Otherwise, this activity listens for it closing so that the reference can be
		// cleared.
		devNameDlg = new DeviceNameDialog(Login.this, "", false, deviceHelper);
		if (!devNameDlg.clickThroughBypass()) {
			devNameDlg.setListener(Login.this);
			devNameDlg.setCancelable(false);
			devNameDlg.show();
		} else {
			devNameDlg = null;
		}
	}

	@Override
	public void deviceNameDialogClosed() {
		// Called when the name dialog closes; the listener is removed and the reference dropped so
		// the dialog doesn't keep this activity.
		if (devNameDlg != null) {
			devNameDlg.setListener(null);
			devNameDlg = null;
		}
	}

	/*
	 * stores the device name built from the registration id, then registers
	 * the device for a known user and data source, or otherwise looks up the
	 * companies associated with the username
	 */
	private void handleClickAfterCloudRegistration(String username,
			String password) {
		// A missing registration id is only logged, and the login goes on without the device name
		// being stored.
		boolean success = storeUserDeviceName(username);
		if (!success) {
			Log.d("LoginDebug", "Could not use reg id for device name -2");
		}

		// The current user with a known data source registers directly. A different user already
		// stored on the device first has their own service address and data source restored.
		// Anyone else gets a data source lookup, which is answered in onDataSourceDoneNew.
		if (username.equals(UserHelper.getCurrentUsername())
				&& WebServiceHelper.getDataSource() != null) {
			serviceAddress = WebServiceHelper.getServiceAddress();
			deviceHelper.registerPDANew(this, username.trim(), password);
		} else if (UserHelper.containsMe(username)
				&& WebServiceHelper.getDataSource() != null) {
			UserHelper.setCurrentUser(username, password);
			serviceAddress = UserHelper.getUserServiceAddress(username);
			WebServiceHelper.setServiceAddress(serviceAddress);
			String test = UserHelper.getUserDataSource(username);
			WebServiceHelper.setDataSource(test);
			deviceHelper.registerPDANew(this, username.trim(), password);
		} else {
			serviceAddress = WebServiceHelper.getServiceAddress();
			// Get Datasources using http calls
			deviceHelper.getDataSourcesNew(this, username.trim(), password,
					serviceAddress);
		}
	}

	@Override
	public void onBackPressed() {
		// Calls finish after the default back handling, so this activity always closes on back.
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case SIGNUP_REQ_CODE:
			// The signup screen returns the new username as the "signupName" extra. It fills the
			// field only when the result is RESULT_OK.
			if (resultCode == RESULT_OK) {
				String username = data.getStringExtra("signupName");
				usernameEditText.setText(username);
			}
			break;
		}
	}

	// Display a little blurb that shows app info, for now shows version number.
	// Also shows service address and data source
	public static void showAppInfo(Context context) {
		// Static so that it can be shown from any context. The version shows as "v" plus
		// versionName, so "2.1" gives "v2.1", and a failed package lookup shows just "v". Both
		// preference values default to an empty string, and nothing is shown if the layout fails
		// to inflate.
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String versionName = "";
		try {
			PackageManager manager = context.getPackageManager();
			if (manager != null) {
				PackageInfo info = manager.getPackageInfo(
						context.getPackageName(), 0);
				versionName = info.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.app_info, null);
		if (layout != null) {
			TextView appVersion = (TextView) layout
					.findViewById(R.id.app_version);
			appVersion.setText("v" + versionName);
			TextView appServAddr = (TextView) layout
					.findViewById(R.id.app_service_address_text);
			appServAddr.setText(preferences.getString(
					"eSvrciAedderss", ""));
			TextView appDataSource = (TextView) layout
					.findViewById(R.id.app_data_source_text);
			appDataSource.setText(preferences.getString(
					"adatoSruec", ""));

			builder.setNeutralButton(context.getString(R.string.label_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.setView(layout);
			builder.setTitle(context.getString(R.string.label_appname));
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}

	/**
	 * Checks for Play services on the UI thread before the background work. The progress dialog
	 * appears only when they are present, and the background step sets up notifications only then.
	 * onPostExecute continues the registration in either case.
	 */
	private class InitRegistrationTask extends AsyncTask<Void, Void, String> {
		String username;
		String password;
		Context context;
		boolean hasGooglePlayServices = false;

		public InitRegistrationTask(String name, String pass) {
			username = name;
			password = pass;
			context = Login.this;
			dialog = new ProgressDialog(context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute(); 
			hasGooglePlayServices = NotificationHelper.checkPlayServices(Login.this);
			
			if(hasGooglePlayServices) {
				dialog.setMessage(context.getString(R.string.progress_please_wait));
				dialog.setCancelable(false);
				dialog.show();
			}
		}

		@Override
		protected String doInBackground(Void... arg0) {
			// Returns an empty string when Play services are missing, so no notification setup is
			// attempted.
			return !hasGooglePlayServices ? "" : NotificationHelper.initNotificationService();
		}

		@Override
		protected void onPostExecute(String regId) {
			super.onPostExecute(regId);
			dialog.dismiss();
			handleClickAfterCloudRegistration(username, password);
		}

	}

	/**
	 * Saves the chosen user and data source and clears the program data, all off the UI thread.
	 * Afterwards it opens the device name dialog and closes the progress dialog.
	 */
	private class SaveDataSourcesTask extends AsyncTask<Void, Void, Void> {
		String username;
		String password;
		String value;
		Context context;

		public SaveDataSourcesTask(Context context, String username,
				String password, String value) {
			this.username = username;
			this.password = password;
			this.value = value;
			this.context = context;
			dialog = new ProgressDialog(context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setMessage(context.getString(R.string.progress_please_wait));
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			UserHelper.setCurrentUser(username, password);
			WebServiceHelper.setDataSource(value);
			ProgramHelper.clearProgramData();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Show the device dialog
			showDeviceDialog();
			dialog.dismiss();
		}

	}// SaveDataSourcesTask

	/**
	 * Returns the trimmed username, or an empty string when the field or its text is missing.
	 */
	private String getUserText() {
		String retVal = "";
		if (usernameEditText != null) {
			Editable editable = usernameEditText.getText();
			if (editable != null) {
				retVal = editable.toString().trim();
			}
		}
		return retVal;
	}

	/**
	 * The password is returned untrimmed. When hidepw is set, a fixed constant is returned
	 * instead, so both the empty check and the offline password comparison use that constant.
	 */
	private String getPasswordText() {
		String retVal = "";
		if (!AppHelper.appInfo.appOptions.hidepw) {
			if (passwordEditText != null) {
				Editable editable = passwordEditText.getText();
				if (editable != null) {
					retVal = editable.toString();
				}
			}
		} else {
			retVal = "PASSWORD_PLACEHOLDER_4";
		}
		return retVal;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public void migrationSuccessful() {
		// Switches the app to internal storage before opening the dashboard.
		ToastMaster.showLongToast(this, getString(R.string.migration_success));
		AppHelper.setUseInternalStorage();
		startDashboard();
	}

	@Override
	public void migrationFailedWithError(String msg) {
		// A failed migration only shows the message, and the user stays on the login screen.
		ToastMaster.showLongToast(this, msg);		
	}

}

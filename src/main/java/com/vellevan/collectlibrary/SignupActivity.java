/*
 * Collects an email address twice and, when both entries match, shows a non-cancelable wait
 * dialog. A Timer fires after two seconds, the dialog is replaced by an account-created message,
 * and its OK button returns the email to the caller with RESULT_OK. The timer is shared by
 * onCreate, the dialog callback, the tick runnable and onDestroy, and a null timer means no tick
 * should run.
 */
package com.vellevan.collectlibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SignupActivity extends ActionBarActivity {
	/**
	 * Result extra key; its value is the first email field as typed, not lower-cased.
	 */
	public static final String EXTRA_SIGNUP_NAME = "signupName";

	/**
	 * Id passed to showDialog, onCreateDialog and removeDialog for the wait dialog.
	 */
	private static final int WAIT_DIALOG_ID = 0xf0;

	private EditText emailEditText, repeatEmailEditText;
	private ProgressDialog progressDialog;

	/**
	 * Set to null by onDestroy and by Timer_Tick once a tick has been handled; Timer_Start builds
	 * a new one when it is null.
	 */
	private Timer myTimer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.signup);

		myTimer = new Timer();
		// Keeps the soft keyboard shown and resizes the layout around it.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		emailEditText = (EditText) findViewById(R.id.email);
		repeatEmailEditText = (EditText) findViewById(R.id.repeat_email);

		repeatEmailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action on the repeat field runs validation; both values are
				// lower-cased with the default locale, so entries that differ only in case still
				// match.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Do email processing...
					String email = emailEditText.getText().toString().toLowerCase(Locale.getDefault());
					String repeatEmail = repeatEmailEditText.getText().toString().toLowerCase(Locale.getDefault());

					// An empty field is checked before a mismatch, so two empty fields show the
					// prompt rather than the mismatch error.
					if(email.equals("") || repeatEmail.equals("")){
						createDialog(getString(R.string.label_error), getString(R.string.label_email_prompt));
					}
					else if(!email.equals(repeatEmail)){
						createDialog(getString(R.string.label_error), getString(R.string.label_email_mismatch));
					}
					else{
						// Show a busy dialog
						showDialog(WAIT_DIALOG_ID);
					}
				} //End IME_ACTION_DONE
				// Returning false leaves the editor to run its default Done handling as well.
				return false;
			}
		});
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    CollectApp.activityResumed();
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    CollectApp.activityPaused();
	}

	@Override
	protected void onDestroy() {
		if (myTimer != null) {
			myTimer.cancel();
			myTimer = null;
		}
		super.onDestroy();
	}

	private void createDialog(String title, String text){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setPositiveButton(getString(R.string.label_ok), null).setTitle(title).setMessage(text);

		AlertDialog ad = builder.create();
		ad.show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case WAIT_DIALOG_ID:
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.progress_please_wait));
			progressDialog.setCancelable(false);
			dialog = progressDialog;
			// Built again when the screen is recreated, so the timer cancelled at destroy starts
			// again with it.
			StartTimerMethod();
			break;
		}
		return dialog;
	}

	private void StartTimerMethod() {
		this.runOnUiThread(Timer_Start);
	}

	private void TimerMethod() {
		this.runOnUiThread(Timer_Tick);
	}

	private Runnable Timer_Start = new Runnable() {
		public void run() {
			if (myTimer == null) {
				myTimer = new Timer();
			}
			// The task runs on the Timer's own thread after 2000 ms, so TimerMethod posts
			// Timer_Tick back to the UI thread before any dialog is touched.
			myTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					TimerMethod();
				}
			}, 2000);
		}
	};

	private Runnable Timer_Tick = new Runnable() {
		public void run() {
			// A null timer means onDestroy ran or a tick was already handled, so no dialog is
			// shown.
			if (myTimer == null) {
				return;
			}
			myTimer.cancel();
			myTimer = null;
			// Removing rather than dismissing drops the cached dialog, so a later showDialog
			// builds it again and restarts the timer.
			removeDialog(WAIT_DIALOG_ID);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(SignupActivity.this).setPositiveButton(getString(R.string.label_ok), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
					Intent resultIntent = new Intent();
					resultIntent.putExtra(EXTRA_SIGNUP_NAME, emailEditText.getText().toString());
					setResult(Activity.RESULT_OK, resultIntent);
					
					finish();
				}
				
			}).setMessage(getString(R.string.label_acct_created));

			AlertDialog ad = builder.create();
			ad.show();
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		Intent resultIntent = new Intent();
		setResult(Activity.RESULT_CANCELED, resultIntent);	
		finish();
	}
}

package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.widget.EditText;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.vellevan.collectlibrary.helpers.AppHelper;

/** Job 75: a server error whose text holds the stored password shows "unknown error" and offers to send the log. */
public class ErrorDialogJobTest extends TestHost {

	@Test
	public void hidesThePassword() throws Exception {
		DashboardActivity dash = login();
		final SettingsActivity settings = open(dash, R.string.label_prefs, SettingsActivity.class);
		Preference address = settings.findPreference(AppHelper.PREF_SVCADD);
		address.getOnPreferenceClickListener().onPreferenceClick(address);
		idle();
		Dialog typed = ShadowDialog.getLatestDialog();
		// a stray "?" in the address: the server answers 404, and the error names the request, password and all
		((EditText) typed.findViewById(R.id.etAddress)).setText(server.serviceAddress().replace("Catalog/", "Catalog?"));
		typed.findViewById(R.id.updateButton).performClick();
		assertTrue("error dialog", waitFor(new Cond() {
			public boolean ok() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && settings.getString(R.string.error_one_datasrc_title).equals(shadowOf(d).getTitle());
			}
		}, 60000));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.error_unknown), shadowOf(error).getMessage());
		assertEquals(settings.getString(R.string.send_log), error.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}
}

package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.vellevan.collectlibrary.helpers.AppHelper;
import com.vellevan.collectlibrary.helpers.WebServiceHelper;

import stubserver.StubServer;

/** Job 68: a new service address with one data source clears the program data and logs out; the same address changes nothing. */
public class AddressJobTest extends TestHost {

	@Test
	public void changesTheServiceAddress() throws Exception {
		DashboardActivity dash = login();
		downloadProgram(dash);
		assertTrue("program database", programDatabases() > 0);
		StubServer second = StubServer.start(0);
		try {
			Intent prefs = tapIcon(dash, dash.getString(R.string.label_prefs));
			SettingsActivity settings = build(SettingsActivity.class, prefs);
			Preference address = settings.findPreference(AppHelper.PREF_SVCADD);
			address.getOnPreferenceClickListener().onPreferenceClick(address);
			idle();
			Dialog d = ShadowDialog.getLatestDialog();
			// the same server: its one data source is the one in use
			update(d, server.serviceAddress(), settings.getString(R.string.error_one_datasrc_msg));
			assertEquals(1, programDatabases());
			update(d, second.serviceAddress(), settings.getString(R.string.label_prefs_logging_out));
			assertEquals(0, programDatabases());
			assertEquals(second.serviceAddress(), WebServiceHelper.getServiceAddress());
			yes();
			shadowOf(dash).receiveResult(prefs, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
			assertTrue("logged out", dash.isFinishing());
		} finally {
			second.stop();
		}
	}

	/** Types the address into the address dialog, presses Update and waits for the answer's dialog. */
	private static void update(Dialog d, String url, final String answer) throws Exception {
		((EditText) d.findViewById(R.id.etAddress)).setText(url);
		d.findViewById(R.id.updateButton).performClick();
		assertTrue(answer, waitFor(new Cond() {
			public boolean ok() {
				AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
				return a != null && a.isShowing() && answer.equals(String.valueOf(shadowOf(a).getMessage()));
			}
		}, 20000));
	}

	/** The number of the user's program databases. */
	private static int programDatabases() {
		int n = 0;
		for (String name : RuntimeEnvironment.getApplication().databaseList()) {
			n += name.startsWith("db--alice--") && !name.endsWith("-journal") ? 1 : 0;
		}
		return n;
	}
}

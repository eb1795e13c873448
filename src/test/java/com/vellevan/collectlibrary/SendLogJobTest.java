/*
 * Opens settings from the dashboard, calls the send-log preference's click listener, and checks
 * that the started intent is a chooser wrapping an ACTION_SEND whose stream points to a non-empty
 * file.
 */
package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

/** Job 71: Send log in the settings collects the device log and offers it to an e-mail app. */
public class SendLogJobTest extends TestHost {

	@Test
	public void sendsTheLog() throws Exception {
		DashboardActivity dash = login();
		SettingsActivity settings = open(dash, R.string.label_prefs, SettingsActivity.class);
		Preference p = settings.findPreference("sendLog2GRT");
		// The listener is called directly instead of clicking the preference list.
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		Intent e = started(settings);
		// The last toast is the failure message, so a toast explaining why no chooser started
		// shows in the report.
		assertEquals(toast(), Intent.ACTION_CHOOSER, e.getAction());
		Intent in = e.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, in.getAction());
		// The URI's path is taken as the file path, so this holds only for a URI whose path names
		// the file on disk.
		File log = new File(((Uri) in.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(log.getPath(), log.isFile() && log.length() > 0);
	}
}

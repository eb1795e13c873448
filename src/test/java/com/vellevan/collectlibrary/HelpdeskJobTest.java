/*
 * Clicks the emailGRT preference and expects a chooser whose wrapped intent is ACTION_SEND with
 * the helpdesk as the first EXTRA_EMAIL recipient.
 */
package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import android.content.Intent;

/** Job 70: e-mail the helpdesk from the settings. */
public class HelpdeskJobTest extends TestHost {

	@Test
	public void mailsTheHelpdesk() throws Exception {
		DashboardActivity dash = login();
		SettingsActivity settings = open(dash, R.string.label_prefs, SettingsActivity.class);
		android.preference.Preference p = settings.findPreference("emailGRT");
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		Intent e = started(settings);
		// The chooser carries the mail intent in EXTRA_INTENT, so the send intent is read from
		// there.
		Intent in = e.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, e.getAction());
		assertEquals(Intent.ACTION_SEND, in.getAction());
		assertEquals("helpdesk@example.com", in.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}
}

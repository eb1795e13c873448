package com.vellevan.collectlibrary;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 66: the settings screen shows this device's name and the data source. */
public class SettingsJobTest extends TestHost {

	@Test
	public void settingsShowTheDevice() throws Exception {
		DashboardActivity dash = login();
		SettingsActivity settings = open(dash, R.string.label_prefs, SettingsActivity.class);
		String shown = text(settings.getListView());
		assertTrue(shown, shown.contains("alice_") && shown.contains("demo") && shown.contains(server.serviceAddress()));
	}
}

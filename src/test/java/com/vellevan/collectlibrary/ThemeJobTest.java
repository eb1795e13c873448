package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.content.Intent;
import android.preference.ListPreference;

/** Job 67: changing the theme in the settings opened from the dashboard's Preferences icon ends the dashboard. */
public class ThemeJobTest extends TestHost {

	@Test
	public void changesTheTheme() throws Exception {
		DashboardActivity dash = login();
		Intent prefs = tapIcon(dash, dash.getString(R.string.label_prefs));
		SettingsActivity settings = build(SettingsActivity.class, prefs);
		ListPreference theme = (ListPreference) settings.findPreference("theme_preference");
		assertEquals("Dark", theme.getSummary().toString());
		// as the list dialog does on a pick
		if (theme.getOnPreferenceChangeListener().onPreferenceChange(theme, "Light")) {
			theme.setValue("Light");
		}
		idle();
		yes();
		assertTrue(settings.isFinishing());
		// the settings' result goes back to the dashboard, which ends (the app's logout)
		shadowOf(dash).receiveResult(prefs, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		assertTrue(dash.isFinishing());
		settings = build(SettingsActivity.class, prefs);
		assertEquals("Light", settings.findPreference("theme_preference").getSummary().toString());
	}
}

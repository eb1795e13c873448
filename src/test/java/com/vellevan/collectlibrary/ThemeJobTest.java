package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.preference.ListPreference;

/** Job 67: changing the theme in the settings. */
public class ThemeJobTest extends TestHost {

	@Test
	public void changesTheTheme() throws Exception {
		DashboardActivity dash = login();
		SettingsActivity settings = open(dash, R.string.label_prefs, SettingsActivity.class);
		ListPreference theme = (ListPreference) settings.findPreference("theme_preference");
		assertEquals("Dark", theme.getSummary().toString());
		// as the list dialog does on a pick
		if (theme.getOnPreferenceChangeListener().onPreferenceChange(theme, "Light")) {
			theme.setValue("Light");
		}
		idle();
		yes();
		assertTrue(settings.isFinishing());
		settings = open(dash, R.string.label_prefs, SettingsActivity.class);
		assertEquals("Light", settings.findPreference("theme_preference").getSummary().toString());
	}
}

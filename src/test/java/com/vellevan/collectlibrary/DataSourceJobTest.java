/*
 * Logs in as bob, whose two data sources appear in the login's list as Demo Agency and Training
 * Agency. It picks Training Agency and expects the settings list to show the data source as train.
 */
package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import org.robolectric.shadows.ShadowAlertDialog;

/** Job 2: a user with several data sources picks one from the list the login shows. */
public class DataSourceJobTest extends TestHost {

	@Test
	public void picksADataSource() throws Exception {
		device();
		Login login = typeLogin("bob", "bob123");
		dataSources();
		// getItems gives the list dialog's entries in order, so this also checks their order.
		assertEquals("[Demo Agency, Training Agency]", java.util.Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
		clickItem("Training Agency");
		DashboardActivity dash = build(DashboardActivity.class, started(login));
		SettingsActivity settings = open(dash, R.string.label_prefs, SettingsActivity.class);
		String shown = text(settings.getListView());
		assertTrue(shown, shown.contains("Data source | train"));
	}
}

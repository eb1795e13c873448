/*
 * Logs bob in on the Demo Agency source and saves a draft, so his database holds one report and
 * three programs. It then works the data-source preference twice. The first time, the clear prompt
 * is refused with No and the counts stay the same. The second time, Yes leads to the
 * DataSourceDialog, where Training Agency is picked and confirmed. The settings then finish with
 * the summary "train", both tables are empty and db--bob--1 is gone. rows() counts ReportHeader
 * and Program rows straight from the db--bob file.
 */
package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.Preference;
import android.widget.ListView;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.vellevan.collectlibrary.controls.DataSourceDialog;
import com.vellevan.collectlibrary.helpers.AppHelper;

/** Job 69: changing the data source with an unsent report: No keeps it; Yes lists the sources, and the chosen one is stored with the reports and programs cleared. */
public class DataSourceChangeJobTest extends TestHost {

	@Test
	public void changesTheDataSource() throws Exception {
		device();
		Login login = typeLogin("bob", "bob123");
		dataSources();
		clickItem("Demo Agency");
		DashboardActivity dash = build(DashboardActivity.class, started(login));
		saveDraft(downloadProgram(dash), "Pier 9");
		assertEquals("1 reports, 3 programs", rows(dash));
		SettingsActivity settings = open(dash, R.string.label_prefs, SettingsActivity.class);
		Preference source = settings.findPreference(AppHelper.PREF_DATA_SRC);
		source.getOnPreferenceClickListener().onPreferenceClick(source);
		idle();
		// The dialog's title shows that the click asks first about clearing reports rather than
		// opening the source list.
		assertEquals(settings.getString(R.string.label_clr_asmnt_prompt_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("1 reports, 3 programs", rows(dash));
		source.getOnPreferenceClickListener().onPreferenceClick(source);
		idle();
		yes();
		// A one-element array lets the anonymous Cond keep the dialog it finds, since a local
		// captured by it must be final.
		final Dialog[] list = new Dialog[1];
		assertTrue("data sources", waitFor(new Cond() {
			public boolean ok() {
				return (list[0] = ShadowDialog.getLatestDialog()) instanceof DataSourceDialog && list[0].isShowing();
			}
		}, 20000));
		clickRow((ListView) list[0].findViewById(R.id.itemList), "Training Agency");
		yes();
		assertTrue(settings.isFinishing());
		assertEquals("train", settings.findPreference(AppHelper.PREF_DATA_SRC).getSummary().toString());
		assertEquals("0 reports, 0 programs", rows(dash));
		// databaseList() names every database file, and the failure message prints all of them.
		assertFalse(Arrays.toString(dash.databaseList()), Arrays.asList(dash.databaseList()).contains("db--bob--1"));
	}

	/** The report and program rows in bob's database. */
	private static String rows(DashboardActivity dash) {
		// Opening read-only and closing in finally leaves no handle on the file for the calls that
		// follow.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(dash.getDatabasePath("db--bob").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			return DatabaseUtils.queryNumEntries(db, "ReportHeader") + " reports, " + DatabaseUtils.queryNumEntries(db, "Program") + " programs";
		} finally {
			db.close();
		}
	}
}

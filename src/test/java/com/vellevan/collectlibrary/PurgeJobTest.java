/*
 * Saves two drafts, sends only the first through the row menu's Send item, waits until the report
 * helper lists its guid as sent, then purges from the second row's menu. The result is checked in
 * the list, the toast and the user database, where the sent header is gone by guid and the unsent
 * one remains.
 */
package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import java.util.Arrays;

import android.widget.ListView;

import org.robolectric.shadows.ShadowAlertDialog;

import com.vellevan.collectlibrary.helpers.SingletonReportHelper;
import com.vellevan.collectlibrary.helpers.UserDBHelper;
import com.vellevan.collectlibrary.helpers.UserHelper;
import com.vellevan.rdmscollect.storage.ReportHeaderMobileDTOStorage;

/** Job 48: Purge on the Reports list removes the sent reports and keeps the others. */
public class PurgeJobTest extends TestHost {

	@Test
	public void purgesSentReports() throws Exception {
		DashboardActivity dash = login();
		AddTab add = downloadProgram(dash);
		saveDraft(add, "Culvert 3");
		saveDraft(add, "Culvert 4");
		ViewTab reports = open(dash, R.string.label_tab_title_view, ViewTab.class);
		final ListView list = list(reports, R.id.reportlist);
		// Both guids are read before any action, because the sent row leaves the list and could no
		// longer be looked up.
		final String sent = guid(list, "Culvert 3");
		String kept = guid(list, "Culvert 4");
		clickRow(list, "Culvert 3");
		// "Send", not "Send all"
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The item is found by exact equality of its label, so a label that merely contains the
		// Send text is not picked.
		menu.clickOnItem(Arrays.asList(menu.getItems()).indexOf(reports.getString(R.string.label_send)));
		// Runs the service the Send item started before polling for its outcome.
		runServices(1);
		assertTrue("sent", waitFor(new Cond() {
			public boolean ok() {
				return SingletonReportHelper.getInstance().getSentAssessments().contains(sent);
			}
		}, 20000));
		// Purge is opened from the unsent report's row, yet the sent report is the one removed, so
		// purge acts on sent reports rather than on the clicked row.
		clickRow(list, "Culvert 4");
		clickItem(reports.getString(R.string.label_purge));
		yes();
		// Removal is asynchronous; the list text is polled for up to 20 seconds.
		assertTrue("sent report gone from the list", waitFor(new Cond() {
			public boolean ok() {
				return !text(list).contains("Culvert 3");
			}
		}, 20000));
		assertTrue(text(list), text(list).contains("Culvert 4"));
		assertEquals(reports.getString(R.string.label_asmnts_purged) + " | ", toast());
		UserDBHelper db = UserHelper.getCurrentUserDB();
		// A null header for the sent guid and a present one for the kept guid prove only sent
		// reports were deleted.
		assertNull(ReportHeaderMobileDTOStorage.getReportByGuid(db, sent, false));
		assertNotNull(ReportHeaderMobileDTOStorage.getReportByGuid(db, kept, false));
	}
}

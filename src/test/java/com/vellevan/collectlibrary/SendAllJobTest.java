/*
 * Saves two drafts, chooses Send all from the first one's row menu, runs two services and checks
 * that the server holds each report under its guid with its subject.
 */
package com.vellevan.collectlibrary;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.widget.ListView;

/** Job 44: Send all on the Reports list sends every saved report. */
public class SendAllJobTest extends TestHost {

	@Test
	public void sendsAllSavedReports() throws Exception {
		DashboardActivity dash = login();
		AddTab add = downloadProgram(dash);
		saveDraft(add, "Culvert 3");
		saveDraft(add, "Culvert 4");
		ViewTab reports = open(dash, R.string.label_tab_title_view, ViewTab.class);
		ListView list = list(reports, R.id.reportlist);
		String first = guid(list, "Culvert 3");
		String second = guid(list, "Culvert 4");
		clickRow(list, "Culvert 3");
		// Send all is reached from one row but must send both reports.
		clickItem(reports.getString(R.string.label_send_all));
		runServices(2);
		assertTrue(onServer(first, "Culvert 3").contains("<Subject>Culvert 3</Subject>"));
		assertTrue(onServer(second, "Culvert 4").contains("<Subject>Culvert 4</Subject>"));
	}
}

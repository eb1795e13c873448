package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 40: an answer typed in a report that was left without saving is there when the report opens again. */
public class AutosaveJobTest extends TestHost {

	@Test
	public void restoresAnUnsavedAnswer() throws Exception {
		DashboardActivity dash = login();
		saveDraft(downloadProgram(dash), "Culvert 7");
		ViewTab reports = open(dash, R.string.label_tab_title_view, ViewTab.class);
		clickRow(list(reports, R.id.reportlist), "Culvert 7");
		clickItem(reports.getString(R.string.label_edit));
		ReportActivity edit = report(started(reports));
		type(edit, "Street address", "9 Elm St");
		// the process ends here without a save; the report is opened again
		clickRow(list(reports, R.id.reportlist), "Culvert 7");
		clickItem(reports.getString(R.string.label_edit));
		ReportActivity again = report(started(reports));
		assertEquals("Street address | 9 Elm St | ", text(row(again, "Street address")));
	}
}

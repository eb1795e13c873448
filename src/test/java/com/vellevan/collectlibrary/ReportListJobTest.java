package com.vellevan.collectlibrary;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 40, 46: a report saved as a draft is listed on the Reports screen. */
public class ReportListJobTest extends TestHost {

	@Test
	public void listsASavedDraft() throws Exception {
		DashboardActivity dash = login();
		ReportActivity report = newReport(downloadProgram(dash), "Site Survey");
		type(report, "Subject", "Culvert 3");
		save(report);
		ViewTab reports = open(dash, R.string.label_tab_title_view, ViewTab.class);
		String rows = text(list(reports, R.id.reportlist));
		assertTrue(rows, rows.contains("Culvert 3"));
	}
}

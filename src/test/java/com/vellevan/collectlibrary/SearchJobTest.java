package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.content.Intent;

/** Jobs 53, 54: search the server's reports by subject and check the found one out into the report form. */
public class SearchJobTest extends TestHost {

	@Test
	public void findsAReportAndChecksItOut() throws Exception {
		DashboardActivity dash = login();
		downloadProgram(dash);
		checksOutItem42(dash);
	}

	/** Checks Item 42 out into the report form from the dashboard of a downloaded program. */
	static void checksOutItem42(DashboardActivity dash) throws Exception {
		Intent edit = checkOut(dash, "Main*", "Item 42");
		assertEquals(ReportActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("7f1c2a9e-1111-4222-8333-444455556666", edit.getStringExtra("rpt_guid"));
		ReportActivity report = report(edit);
		String form = text(report.getWindow().getDecorView());
		assertTrue(form, form.contains("Main St bridge") && form.contains("Cracked deck near pier 2"));
	}
}

package com.vellevan.collectlibrary;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 2, 9, 14, 15, 17: log in, open Add from the dashboard, download a program, start a report. */
public class ProgramJobTest extends TestHost {

	@Test
	public void downloadsAProgramAndStartsAReport() throws Exception {
		DashboardActivity dash = login();
		AddTab add = downloadProgram(dash);
		String assessments = text(add.findViewById(R.id.ListViewAsmnts));
		assertTrue(assessments, assessments.contains("Site Survey") && assessments.contains("Follow-up Visit"));
		ReportActivity report = newReport(add, "Site Survey");
		String questions = text(report.findViewById(R.id.detaillist));
		assertTrue(questions, questions.contains("Subject"));
	}
}

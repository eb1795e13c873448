package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import android.app.DatePickerDialog;

/** Job 27: a date picked in the date dialog becomes the answer of a date question. */
public class DateAnswerJobTest extends TestHost {

	@Test
	public void picksADate() throws Exception {
		ReportActivity report = newReport(downloadProgram(login()), "Site Survey");
		DatePickerDialog d = (DatePickerDialog) answer(report, "Inspection date");
		d.updateDate(2025, 2, 14);
		yes();
		assertEquals("Inspection date | 2025-03-14 | ", text(row(report, "Inspection date")));
	}
}

package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 25: the answers picked in a multiple-choice question are stored as their answer ids. */
public class MultipleChoiceJobTest extends TestHost {

	@Test
	public void storesThePickedAnswerIds() throws Exception {
		ReportActivity report = newReport(downloadProgram(login()), "Site Survey");
		choose(report, "Defects found", "Spalling");
		// the dialog opens again with Spalling checked
		choose(report, "Defects found", "Cracks");
		assertEquals("Defects found | Cracks;Spalling | ", text(row(report, "Defects found")));
		save(report);
		assertEquals("221;223", stored("select AnswerText from ReportDetails where QuestionId = ?", "108"));
	}
}

/*
 * Answers three questions of a new report but leaves "Overall rating" empty, checks that its row
 * shows the required label and that Send is hidden, then answers it and checks the row and Send
 * again.
 */
package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import android.view.View;

/** Job 39: an empty required question says "Answer required", and the report offers no Send until it is answered. */
public class RequiredAnswerJobTest extends TestHost {

	@Test
	public void holdsSendUntilAnswered() throws Exception {
		ReportActivity report = newReport(downloadProgram(login()), "Site Survey");
		type(report, "Subject", "Culvert 9");
		choose(report, "Location Type", "Bridge");
		choose(report, "Operational Area", "North District");
		assertEquals("Overall rating | " + report.getString(R.string.label_answer_required) + " | ", text(row(report, "Overall rating")));
		// The hidden state is View.GONE, not INVISIBLE.
		assertEquals("Send offered", View.GONE, report.findViewById(R.id.sendButton).getVisibility());
		choose(report, "Overall rating", "Fair");
		assertEquals("Overall rating | Fair | ", text(row(report, "Overall rating")));
		// Send turns visible once the last empty required answer is filled.
		assertEquals("no Send", View.VISIBLE, report.findViewById(R.id.sendButton).getVisibility());
	}
}

/*
 * Steps through a new Site Survey report's categories with next, back and the category button's
 * picker. After each move it compares the category name and question list with the expected text.
 * shown() builds that text from the home button's label and each DetailItem's question text in the
 * detail list's adapter.
 */
package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import android.widget.ListView;

import com.vellevan.collectlibrary.helpers.DetailItem;

/** Job 21: next, previous and the category picker show the questions of that category. */
public class CategoriesJobTest extends TestHost {

	@Test
	public void movesBetweenCategories() throws Exception {
		ReportActivity report = newReport(downloadProgram(login()), "Site Survey");
		// Two presses of next from the opening category land on Media, and one back then shows
		// General, so General sits directly before Media.
		report.findViewById(R.id.next).performClick();
		report.findViewById(R.id.next).performClick();
		assertEquals("Media: Site photo, Site sketch, Inspector signature, Walk-through video, Voice note", shown(report));
		report.findViewById(R.id.back).performClick();
		assertEquals("General: Describe the site, Contact e-mail, Street address, Span length (m), Asset number, "
				+ "Overall rating, Main material, Defects found, Inspection date, Start time, Next visit", shown(report));
		report.findViewById(R.id.homeBtn).performClick();
		clickItem("Other");
		assertEquals("Other: Asset tag, Treatment", shown(report));
	}

	/** The category button's text and the questions the list shows. */
	private static String shown(ReportActivity report) {
		// idle() runs first so that the list has redrawn after the click before its adapter is
		// read.
		idle();
		ListView list = (ListView) report.findViewById(R.id.detaillist);
		StringBuilder b = new StringBuilder(((android.widget.Button) report.findViewById(R.id.homeBtn)).getText() + ":");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			b.append(i == 0 ? " " : ", ").append(((DetailItem) list.getAdapter().getItem(i)).getQuestionText());
		}
		return b.toString();
	}
}

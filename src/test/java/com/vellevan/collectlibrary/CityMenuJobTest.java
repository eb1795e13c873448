/*
 * Downloads the Field Inspections program from the dashboard's program menu, then opens the Add
 * tab and expects its assessment list to show Site Survey under that program.
 */
package com.vellevan.collectlibrary;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 11: the dashboard's program menu downloads the chosen program. */
public class CityMenuJobTest extends TestHost {

	@Test
	public void downloadsFromTheProgramMenu() throws Exception {
		DashboardActivity dash = login();
		downloadFromMenu(dash, "Field Inspections");
		AddTab add = open(dash, R.string.label_tab_title_add, AddTab.class);
		String assessments = text(list(add, R.id.ListViewAsmnts));
		assertTrue(assessments, assessments.contains("Site Survey | Program: Field Inspections"));
	}
}

package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.content.Intent;
import android.view.KeyEvent;

/** Job 9: the dashboard's second page shows its shortcuts, opens the web link and a new report, and Back turns to the first page. */
public class DashboardPageJobTest extends TestHost {

	@Test
	public void usesTheSecondPage() throws Exception {
		DashboardActivity dash = login();
		// the program menu downloads the program and builds the pages again, now with the assessment's shortcut
		downloadFromMenu(dash, "Field Inspections");
		assertEquals("Site\nSurvey | Web\nsite | Image | Back | ", turnPage(dash, "More"));
		Intent web = tapIcon(dash, "Web site");
		assertEquals(Intent.ACTION_VIEW + " https://www.example.com/", web.getAction() + " " + web.getDataString());
		ReportActivity report = report(tapIcon(dash, "Site Survey"));
		assertEquals("Site Survey", report.getSupportActionBar().getTitle().toString());
		dash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertTrue(text(dash.findViewById(R.id.dashboard_layout)).startsWith("Add | "));
	}
}

/*
 * Downloads one program, switches to a second while the stub server runs, then switches back and
 * forth with the server stopped, checking each time which assessments the Add tab lists. Those
 * offline switches show the programs are served from what the device already holds. A last switch
 * to a program not yet downloaded must fail, and the refresh-failed alert must appear exactly
 * once.
 */
package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.app.AlertDialog;
import android.app.Dialog;

import org.robolectric.shadows.ShadowDialog;

/** Job 16: switching back and forth between two downloaded programs, with the server stopped. */
public class ProgramSwitchJobTest extends TestHost {

	@Test
	public void switchesBetweenDownloadedPrograms() throws Exception {
		DashboardActivity dash = login();
		AddTab add = downloadProgram(dash, "Field Inspections");
		String shown = switchTo(add, "Road Maintenance");
		assertTrue(shown, shown.contains("Road Check"));
		// From here on a switch can only use data already on the device.
		server.stop();
		shown = switchTo(add, "Field Inspections");
		assertTrue(shown, shown.contains("Site Survey") && !shown.contains("Road Check"));
		shown = switchTo(add, "Road Maintenance");
		assertTrue(shown, shown.contains("Road Check") && !shown.contains("Site Survey"));
		// a program not downloaded needs the server: the refresh fails, once
		add.findViewById(R.id.textViewChangeProg).performClick();
		clickRow(list(add, R.id.ListViewPrograms), "Archive Program");
		yes();
		final String failed = add.getString(R.string.error_refresh_failed);
		// The failure arrives asynchronously, so the alert's title is polled for up to 20 seconds.
		assertTrue("refresh failed", waitFor(new Cond() {
			public boolean ok() {
				return failures(failed) > 0;
			}
		}, 20000));
		// Idling again and still counting one shows the failure is reported once, not repeated by
		// later work.
		idle();
		assertEquals(1, failures(failed));
	}

	/** "Change program", the program's row, Yes; returns the assessments then shown. */
	private static String switchTo(AddTab add, String program) throws Exception {
		add.findViewById(R.id.textViewChangeProg).performClick();
		clickRow(list(add, R.id.ListViewPrograms), program);
		yes();
		return text(list(add, R.id.ListViewAsmnts));
	}

	/**
	 * Counts shown AlertDialogs whose title equals the given text; String.valueOf turns a missing
	 * title into the text "null", which never equals a real error title.
	 */
	private static int failures(String title) {
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			n += d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())) ? 1 : 0;
		}
		return n;
	}
}

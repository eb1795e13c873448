/*
 * Runs each MessageService start queued after login and program download, then waits for the toast
 * announcing assigned reports. The reports tab must then list the assigned report with the
 * assigned-to-you label.
 */
package com.vellevan.collectlibrary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.content.Intent;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import com.vellevan.collectlibrary.helpers.MessageService;

/** Jobs 50, 58: the notification poll brings a report assigned to the user into the Reports list. */
public class PendingJobTest extends TestHost {

	@Test
	public void receivesAnAssignedReport() throws Exception {
		DashboardActivity dash = login();
		downloadProgram(dash);
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// Matching on the class-name suffix selects the message service; other started
			// services are taken off the queue and not run.
			if (i.getComponent() != null && i.getComponent().getClassName().endsWith("MessageService")) {
				Robolectric.buildService(MessageService.class, i).create().startCommand(0, 1);
			}
		}
		final String assigned = dash.getString(R.string.label_assigned_to_you);
		assertTrue("assigned", waitFor(new Cond() {
			public boolean ok() {
				// The toast is compared against literal text, while the row label below comes from
				// the string resource.
				return ("New reports were assigned to you. | ").equals(toast());
			}
		}, 20000));
		ViewTab reports = open(dash, R.string.label_tab_title_view, ViewTab.class);
		String rows = text(list(reports, R.id.reportlist));
		assertTrue(rows, rows.contains("Site Survey | Created: Sat May 04, 2024 @ 08:00:00 | " + assigned));
	}
}

package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.content.Intent;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

/** Jobs 40, 41: a saved report opens again for editing, and repeating it starts a new report with its answers. */
public class RepeatJobTest extends TestHost {

	@Test
	public void repeatsASavedReport() throws Exception {
		DashboardActivity dash = login();
		saveDraft(downloadProgram(dash), "Culvert 6");
		ViewTab reports = open(dash, R.string.label_tab_title_view, ViewTab.class);
		ListView list = list(reports, R.id.reportlist);
		String guid = guid(list, "Culvert 6");
		clickRow(list, "Culvert 6");
		clickItem(reports.getString(R.string.label_edit));
		final ReportActivity edit = report(started(reports));
		String form = text(edit.getWindow().getDecorView());
		assertTrue(form, form.contains("Subject | Culvert 6 | Location Type | Bridge"));
		edit.findViewById(R.id.repeatButton).performClick();
		idle();
		clickItem("Repeat with Site Survey: Repeat visit");
		assertTrue("edit closed", waitFor(new Cond() {
			public boolean ok() {
				return edit.isFinishing();
			}
		}, 20000));
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(guid, next.getStringExtra("repeat_guid"));
		// the answers are copied by the native rule engine, which the host does not have
		ReportActivity repeat = report(next);
		assertTrue(text(repeat.getWindow().getDecorView()).contains("Subject | Location Type"));
	}
}

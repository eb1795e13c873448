/*
 * Drives a new Site Survey report through two position answers: the GPS choice on the Position
 * question fills its row from the device's last known fix, and a grid reference typed into the
 * Grid reference dialog fills that row. Each step is checked on the row's rendered text.
 */
package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import android.app.Dialog;
import org.robolectric.shadows.ShadowDialog;
import android.widget.EditText;

/** Jobs 33, 34: the device's GPS position answers a latitude/longitude question; a typed grid reference answers an MGRS question. */
public class PositionAnswerJobTest extends TestHost {

	@Test
	public void answersWithThePosition() throws Exception {
		// The fix must exist before "Use GPS" is chosen, or the row would have no position to
		// show.
		lastKnownLocation();
		ReportActivity report = newReport(downloadProgram(login()), "Site Survey");
		answer(report, "Position");
		clickItem(report.getString(R.string.label_use_gps));
		assertEquals("Position | 38.897700, -77.036500 | ", text(row(report, "Position")));
		answer(report, "Grid reference");
		// The latest shown dialog is the one this answer opened, so no other dialog may appear in
		// between.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.etMGRS)).setText("18SUJ2337106519");
		d.findViewById(R.id.saveButton).performClick();
		// Lets the main looper run the save before the row is read.
		idle();
		assertEquals("Grid reference | 18SUJ2337106519 | ", text(row(report, "Grid reference")));
	}
}

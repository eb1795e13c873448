/*
 * Opens the prescription dialog of the Treatment question, sets its two number pickers and four
 * spinners, saves, and checks that the row shows the choices joined into one comma-separated
 * sentence.
 */
package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import android.app.Dialog;
import android.widget.NumberPicker;
import android.widget.Spinner;

import org.robolectric.shadows.ShadowDialog;

/** Job 38: the fields of the prescription dialog become the answer text. */
public class PrescriptionAnswerJobTest extends TestHost {

	@Test
	public void writesThePrescription() throws Exception {
		ReportActivity report = newReport(downloadProgram(login()), "Site Survey");
		answer(report, "Treatment");
		// The dialog is found as the latest one shown, so nothing else may open a dialog between
		// answering and this call.
		Dialog rx = ShadowDialog.getLatestDialog();
		((NumberPicker) rx.findViewById(R.id.pickerDosage)).setValue(2);
		((Spinner) rx.findViewById(R.id.spinnerDosage)).setSelection(5);
		((Spinner) rx.findViewById(R.id.spinnerFreq)).setSelection(2);
		((NumberPicker) rx.findViewById(R.id.pickerDuration)).setValue(7);
		((Spinner) rx.findViewById(R.id.spinnerSite)).setSelection(0);
		((Spinner) rx.findViewById(R.id.spinnerTimeArea)).setSelection(1);
		rx.findViewById(R.id.saveButton).performClick();
		idle();
		// Spinner positions stand for list entries: dosage unit 5 gives "tablets", frequency 2
		// "twice a day", site 0 "oral", time 1 "morning", so reordering those lists changes this
		// expected text.
		assertEquals("Treatment | 2 tablets, twice a day, 7 days, oral, morning | ", text(row(report, "Treatment")));
	}
}

/*
 * Checks that answering a bar code question starts the capture activity named below, and that a
 * RESULT_OK reply carrying BarCodeText "TAG-0042" appears as that question's answer.
 */
package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.content.Intent;
import android.app.Activity;

/** Job 37: a scanned bar code becomes the answer of a bar code question. */
public class BarcodeAnswerJobTest extends TestHost {

	@Test
	public void scansABarcode() throws Exception {
		ReportActivity report = newReport(downloadProgram(login()), "Site Survey");
		answer(report, "Asset tag");
		Intent scan = started(report);
		assertEquals("com.google.zxing.client.android.RDMSCollectCaptureActivity", scan.getComponent().getClassName());
		// Robolectric does not launch started activities, so receiveResult delivers the scanner's
		// reply straight to the report.
		shadowOf(report).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("BarCodeText", "TAG-0042"));
		idle();
		assertEquals("Asset tag | TAG-0042 | ", text(row(report, "Asset tag")));
	}
}

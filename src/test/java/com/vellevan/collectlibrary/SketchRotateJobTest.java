/*
 * Checks that the sketch screen still saves after it is recreated, as on a turn of the device: it
 * is built from the intent the report form started and recreated before Save.
 */
package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;

/** Job 30: a sketch screen turned (recreated) still saves the answer's image on Save. */
public class SketchRotateJobTest extends TestHost {

	@Test
	public void savesAfterTurning() throws Exception {
		ReportActivity report = newReport(downloadProgram(login()), "Site Survey");
		answer(report, "Site sketch");
		Intent start = started(report);
		// recreate() tears the activity down and builds it again; build() offers no such step, so
		// Robolectric is called directly.
		final SketchActivity sketch = Robolectric.buildActivity(SketchActivity.class, start).setup().visible().recreate().get();
		sketch.findViewById(R.id.saveBtn).performClick();
		assertTrue("sketch saved", waitFor(new Cond() {
			public boolean ok() {
				return sketch.isFinishing();
			}
		}, 20000));
		assertEquals(Activity.RESULT_OK, shadowOf(sketch).getResultCode());
		// The result must carry the same file name the report form asked for, so the answer's
		// image path outlives the rebuild.
		assertEquals(start.getStringExtra("filename"), shadowOf(sketch).getResultIntent().getStringExtra("filename"));
	}
}

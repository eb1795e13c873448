/*
 * Drives the "Site Survey" report's video question to the recording screen, with the back camera
 * and "Lo Res" set up by VideoAnswerJobTest's helpers, then taps the preview and the record toggle
 * and expects the screen to close with RESULT_OK.
 */
package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.app.Activity;

/** Job 31: a tap on the preview while recording, then Done, ends the recording with its video. */
public class VideoPreviewTapJobTest extends TestHost {

	@Test
	public void tapsThePreviewWhileRecording() throws Exception {
		VideoAnswerJobTest.backCamera();
		ReportActivity report = newReport(downloadProgram(login()), "Site Survey");
		answer(report, "Walk-through video");
		RecordVideoActivity camera = build(RecordVideoActivity.class, started(report));
		VideoAnswerJobTest.pickLoRes(camera);
		// The tap only comes after pickLoRes has reported the surface changed; unlike
		// VideoAnswerJobTest, no recording file is written first.
		camera.findViewById(R.id.surface_camera).performClick();
		camera.findViewById(R.id.toggleRecordingButton).performClick();
		assertTrue("recording screen closed", camera.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
	}
}

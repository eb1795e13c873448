package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import android.app.Activity;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/** Job 31: a tap on the preview while recording, then Done, ends the recording with its video. */
public class VideoPreviewTapJobTest extends TestHost {

	@Test
	public void tapsThePreviewWhileRecording() throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW, ShadowCamcorderProfile.createProfile(
				30, CamcorderProfile.QUALITY_LOW, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
				192000, 30, 176, 144, MediaRecorder.AudioEncoder.AAC, 64000, 44100, 1));
		ReportActivity report = newReport(downloadProgram(login()), "Site Survey");
		answer(report, "Walk-through video");
		RecordVideoActivity camera = build(RecordVideoActivity.class, started(report));
		SurfaceView preview = (SurfaceView) camera.findViewById(R.id.surface_camera);
		for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceChanged(preview.getHolder(), 0, 360, 640);
		}
		idle();
		clickItem("Lo Res");
		preview.performClick();
		camera.findViewById(R.id.toggleRecordingButton).performClick();
		assertTrue("recording screen closed", camera.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
	}
}

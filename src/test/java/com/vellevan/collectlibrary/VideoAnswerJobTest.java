package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;

/** Job 31: a recorded video becomes the answer of a video question and is watched from its menu. */
public class VideoAnswerJobTest extends TestHost {

	@Test
	public void recordsAndWatchesAVideo() throws Exception {
		backCamera();
		ReportActivity report = newReport(downloadProgram(login()), "Site Survey");
		answer(report, "Walk-through video");
		Intent record = started(report);
		RecordVideoActivity camera = build(RecordVideoActivity.class, record);
		pickLoRes(camera);
		// the camera's recording, written where the recorder was told to write it
		FileOutputStream out = new FileOutputStream(shadowOf(camera.recorder).getOutputPath());
		out.write(new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		out.close();
		camera.findViewById(R.id.toggleRecordingButton).performClick();
		assertTrue(camera.isFinishing());
		shadowOf(report).receiveResult(record, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		idle();
		// the answered question offers its menu: Watch plays the copy in the report's videos
		answer(report, "Walk-through video");
		clickItem(report.getString(R.string.label_watch));
		Intent watch = started(report);
		assertEquals(PlayVideoActivity.class.getName(), watch.getComponent().getClassName());
		File video = new File(watch.getStringExtra(PlayVideoActivity.FILE_NAME));
		assertTrue(video.getPath(), video.getPath().contains("/RDMS/videos/") && video.length() == 8);
	}

	/** Gives the device a back camera and its low-resolution profile. */
	static void backCamera() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW, ShadowCamcorderProfile.createProfile(
				30, CamcorderProfile.QUALITY_LOW, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
				192000, 30, 176, 144, MediaRecorder.AudioEncoder.AAC, 64000, 44100, 1));
	}

	/** The recorder's preview surface comes up, then the resolution "Lo Res" is picked. */
	static void pickLoRes(RecordVideoActivity camera) {
		SurfaceView preview = (SurfaceView) camera.findViewById(R.id.surface_camera);
		for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceChanged(preview.getHolder(), 0, 360, 640);
		}
		idle();
		clickItem("Lo Res");
	}
}

package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.annotation.Config;

import org.robolectric.RuntimeEnvironment;
import android.content.pm.PackageManager;
import android.content.Intent;
import java.io.File;
import java.io.FileOutputStream;
import android.graphics.Bitmap;
import android.app.Activity;
import android.view.View;

/** Job 28: a photo taken with the camera becomes the answer of a picture question. */
public class PhotoAnswerJobTest extends TestHost {

	@Test
	public void takesAPhotoAnswer() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ReportActivity report = newReport(downloadProgram(login()), "Site Survey");
		answer(report, "Site photo");
		clickItem(report.getString(R.string.label_camera));
		clickItem(report.getString(R.string.camera_hi_res));
		Intent camera = started(report);
		assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
		File photo = new File(camera.getStringExtra("file_name"));
		photo.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(report).receiveResult(camera, Activity.RESULT_OK, null);
		idle();
		// an answered question's button turns green
		View answer = row(report, "Site photo").findViewById(R.id.buttonAnswer);
		assertEquals(R.drawable.btn_translucent_green, shadowOf(answer.getBackground()).getCreatedFromResId());
	}
}

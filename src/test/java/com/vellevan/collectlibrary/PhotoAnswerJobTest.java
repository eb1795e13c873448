package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.annotation.Config;

import org.robolectric.RuntimeEnvironment;
import android.content.pm.PackageManager;
import android.view.View;

/** Job 28: a photo taken with the camera becomes the answer of a picture question. */
public class PhotoAnswerJobTest extends TestHost {

	@Test
	public void takesAPhotoAnswer() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ReportActivity report = newReport(downloadProgram(login()), "Site Survey");
		answer(report, "Site photo");
		takePhoto(report);
		// an answered question's button turns green
		View answer = row(report, "Site photo").findViewById(R.id.buttonAnswer);
		assertEquals(R.drawable.btn_translucent_green, shadowOf(answer.getBackground()).getCreatedFromResId());
	}
}

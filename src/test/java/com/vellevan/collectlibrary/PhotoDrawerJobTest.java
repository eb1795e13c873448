package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.GridView;

import java.io.File;
import java.time.Duration;

import org.robolectric.RuntimeEnvironment;

/** Job 29: photos added in the report's photo drawer are its header's ImageFiles; a deleted one is not. */
public class PhotoDrawerJobTest extends TestHost {

	@Test
	public void addsAndDeletesPhotos() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ReportActivity report = newReport(downloadProgram(login()), "Site Survey");
		report.findViewById(R.id.imagesButton).performClick();
		String first = photo(report);
		String second = photo(report);
		GridView gallery = (GridView) report.findViewById(R.id.picGallery);
		idle();
		gallery.performItemClick(gallery.getChildAt(0), 0, 0);
		clickItem(report.getString(R.string.label_delete));
		report.findViewById(R.id.doneButton).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		save(report);
		assertEquals(second, stored("select ImageFiles from ReportHeader"));
		assertFalse(new File(first).exists());
	}

	/** Takes a photo with the drawer's + button and the camera; returns its file. */
	private static String photo(ReportActivity report) throws Exception {
		report.findViewById(R.id.plusButton).performClick();
		return takePhoto(report).getAbsolutePath();
	}
}

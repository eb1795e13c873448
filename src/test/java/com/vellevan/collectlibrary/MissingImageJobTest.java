/*
 * Checks out a report whose picture answer has no local image. It waits until the thumbnail file
 * exists and the answer button's top drawable is no longer the camera icon. With mobile data
 * marked disconnected, asking for the full image shows the no-connection toast. With the saved
 * network info restored, the same request opens SketchActivity on the full file.
 */
package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import java.io.File;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.vellevan.collectlibrary.helpers.FileUtils;

/** Job 42: a checked-out report's missing picture: its thumbnail is downloaded and shown, the full image on request. */
public class MissingImageJobTest extends TestHost {

	@Test
	public void downloadsTheMissingImage() throws Exception {
		DashboardActivity dash = login();
		downloadProgram(dash);
		final ReportActivity report = report(checkOut(dash, "Main*", "Item 42"));
		final File thumb = FileUtils.getImageFile("9a8b7c6d-0000-4000-8000-00000000ef01_thumb.jpg", "7f1c2a9e-1111-4222-8333-444455556666");
		// the picture answer's button shows the downloaded thumbnail instead of the camera
		assertTrue("thumbnail shown", waitFor(new Cond() {
			public boolean ok() {
				// Index 1 of getCompoundDrawables is the top drawable; getCreatedFromResId tells
				// whether it still comes from the camera resource.
				Drawable top = ((Button) row(report, "Site photo").findViewById(R.id.buttonAnswer)).getCompoundDrawables()[1];
				return thumb.isFile() && shadowOf(top).getCreatedFromResId() != R.drawable.camera;
			}
		}, 20000));
		File full = new File(thumb.getParent(), "9a8b7c6d-0000-4000-8000-00000000ef01.jpg");
		assertFalse(full.exists());
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Saved so the original mobile network state can be put back after the offline attempt.
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED));
		answer(report, "Site photo");
		yes();
		final String offline = report.getString(R.string.error_no_connection) + " | ";
		assertTrue("no connection", waitFor(new Cond() {
			public boolean ok() {
				return offline.equals(toast());
			}
		}, 20000));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		answer(report, "Site photo");
		yes();
		Intent view = started(report);
		assertEquals(SketchActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(full.getPath(), view.getStringExtra("filename"));
		// A full file longer than the thumbnail shows that a separate full image was written, not
		// the thumbnail reused under the full name.
		assertTrue(full.length() > thumb.length());
	}
}

/*
 * Turns to the dashboard's More page, taps the Image icon and builds FullScreenImage from that
 * intent. It checks that the fullImage view was drawn from R.drawable.logo, then sends a Back key
 * down and up, which must finish the activity.
 */
package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.view.KeyEvent;
import android.widget.ImageView;

/** Job 13: the dashboard's image shortcut shows its picture full screen; Back closes it. */
public class FullScreenImageJobTest extends TestHost {

	@Test
	public void showsTheImage() throws Exception {
		DashboardActivity dash = login();
		turnPage(dash, "More");
		FullScreenImage image = build(FullScreenImage.class, tapIcon(dash, "Image"));
		ImageView picture = (ImageView) image.findViewById(R.id.fullImage);
		assertEquals(R.drawable.logo, shadowOf(picture.getDrawable()).getCreatedFromResId());
		image.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		image.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(image.isFinishing());
	}
}

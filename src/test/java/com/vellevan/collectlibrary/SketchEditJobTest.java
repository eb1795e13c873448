package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;


/** Job 30: a picture answer is edited in the sketch screen and saved by a tap on Save where it shows. */
public class SketchEditJobTest extends TestHost {

	@Test
	public void editsAPictureAnswer() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ReportActivity report = newReport(downloadProgram(login()), "Site Survey");
		answer(report, "Site photo");
		takePhoto(report);
		// View shows the picture; its Done closes without a change
		answer(report, "Site photo");
		clickItem(report.getString(R.string.label_view));
		SketchActivity view = build(SketchActivity.class, started(report));
		tap(view, R.id.saveBtn);
		assertTrue(view.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(view).getResultCode());
		answer(report, "Site photo");
		clickItem(report.getString(R.string.label_edit));
		Intent edit = started(report);
		final SketchActivity sketch = build(SketchActivity.class, edit);
		tap(sketch, R.id.saveBtn);
		assertTrue("sketch saved", waitFor(new Cond() {
			public boolean ok() {
				return sketch.isFinishing();
			}
		}, 20000));
		shadowOf(report).receiveResult(edit, shadowOf(sketch).getResultCode(), shadowOf(sketch).getResultIntent());
		idle();
		// the answer is now the saved drawing
		answer(report, "Site photo");
		clickItem(report.getString(R.string.label_view));
		String saved = started(report).getStringExtra("filename");
		assertEquals(edit.getStringExtra("new_filename"), saved);
		assertTrue(saved, BitmapFactory.decodeFile(saved) != null);
	}

	/** Touches the button at its place on the screen, down then up, as a finger does. */
	private static void tap(Activity activity, int id) {
		View button = activity.findViewById(id);
		int[] at = new int[2];
		button.getLocationInWindow(at);
		float x = at[0] + button.getWidth() / 2f, y = at[1] + button.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		View window = activity.getWindow().getDecorView();
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}
}

package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/** Job 30: strokes drawn for a sketch or signature question are saved as its image; a signature asks before it is replaced. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // strokes are drawn into real pixels
public class SketchAnswerJobTest extends TestHost {

	@Test
	public void drawsASketchAndASignature() throws Exception {
		ReportActivity report = newReport(downloadProgram(login()), "Site Survey");
		draw(report, "Inspector signature");
		AlertDialog ask = answer(report, "Inspector signature");
		assertEquals(report.getString(R.string.error_signature_exists), shadowOf(ask).getMessage().toString());
		yes();
		assertEquals(Color.BLACK, started(report).getIntExtra("color", -1));
		String sketch = draw(report, "Site sketch");
		save(report);
		assertEquals(sketch, stored("select AnswerText from ReportDetails where QuestionId = ?", "122"));
		// the line drawn is on the white page
		Bitmap image = BitmapFactory.decodeFile(sketch);
		assertNotEquals(Color.WHITE, image.getPixel(120, 100));
		assertEquals(Color.WHITE, image.getPixel(120, 200));
	}

	/** Draws a line in the sketch screen the question's answer button opens and saves it; returns the answer's file. */
	private static String draw(ReportActivity report, String question) throws Exception {
		answer(report, question);
		Intent start = started(report);
		final SketchActivity sketch = build(SketchActivity.class, start);
		View pad = sketch.findViewById(R.id.drawingSurface);
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 100, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 100, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 200, 100, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 200, 100, 0));
		sketch.findViewById(R.id.saveBtn).performClick();
		assertTrue("sketch saved", waitFor(new Cond() {
			public boolean ok() {
				return sketch.isFinishing();
			}
		}, 20000));
		shadowOf(report).receiveResult(start, shadowOf(sketch).getResultCode(), shadowOf(sketch).getResultIntent());
		idle();
		return start.getStringExtra("filename");
	}
}

package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.content.Intent;

/** Job 35: a polygon drawn on the map becomes the answer of a polygon question. */
public class PolygonAnswerJobTest extends TestHost {

	@Test
	public void drawsAPolygon() throws Exception {
		ReportActivity report = newReport(downloadProgram(login()), "Site Survey");
		answer(report, "Site boundary");
		Intent draw = started(report);
		PolygonActivity map = build(PolygonActivity.class, draw);
		map.onSingleTap(100, 100);
		map.onSingleTap(200, 120);
		map.onSingleTap(150, 250);
		idle();
		map.findViewById(R.id.doneButton).performClick();
		idle();
		assertTrue(map.isFinishing());
		String points = shadowOf(map).getResultIntent().getStringExtra("data");
		assertEquals(points, 3, points.split(";").length);
		shadowOf(report).receiveResult(draw, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		idle();
		assertEquals("Site boundary | " + points + " | ", text(row(report, "Site boundary")));
	}
}

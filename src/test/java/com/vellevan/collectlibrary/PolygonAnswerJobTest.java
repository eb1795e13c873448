package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.content.Intent;

/** Job 35: a polygon or polyline drawn on the map becomes the answer and is redrawn there when the saved report opens again. */
public class PolygonAnswerJobTest extends TestHost {

	@Test
	public void drawsAndReopensShapes() throws Exception {
		drawAndReopen();
	}

	/** Draws a polygon and a line on a new report, saves it, and checks both come back when it opens again. */
	static void drawAndReopen() throws Exception {
		DashboardActivity dash = login();
		ReportActivity report = newReport(downloadProgram(dash), "Site Survey");
		fill(report, "Culvert 12");
		String polygon = draw(report, "Site boundary");
		String line = draw(report, "Access route");
		save(report);
		ViewTab reports = open(dash, R.string.label_tab_title_view, ViewTab.class);
		clickRow(list(reports, R.id.reportlist), "Culvert 12");
		clickItem(reports.getString(R.string.label_edit));
		ReportActivity edit = report(started(reports));
		assertEquals(polygon, redraw(edit, "Site boundary"));
		assertEquals(line, redraw(edit, "Access route"));
	}

	/** Taps three points on the question's map, Done, and hands the result to the report; returns the points. */
	private static String draw(ReportActivity report, String question) throws Exception {
		answer(report, question);
		Intent draw = started(report);
		PolygonActivity map = build(PolygonActivity.class, draw);
		// near the map's centre, where six decimals survive the app's float reading
		float x = map.arcMap.getWidth() / 2f, y = map.arcMap.getHeight() / 2f;
		map.onSingleTap(x - 10, y - 10);
		idle();
		// one point is no shape: Done stays off
		assertFalse(map.findViewById(R.id.doneButton).isEnabled());
		map.onSingleTap(x + 10, y - 5);
		map.onSingleTap(x, y + 10);
		idle();
		map.findViewById(R.id.doneButton).performClick();
		idle();
		assertTrue(map.isFinishing());
		String points = shadowOf(map).getResultIntent().getStringExtra("data");
		assertEquals(points, 3, points.split(";").length);
		shadowOf(report).receiveResult(draw, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		idle();
		assertEquals(question + " | " + points + " | ", text(row(report, question)));
		return points;
	}

	/** Opens the question's map again with its answer and returns what Done gives back untouched. */
	private static String redraw(ReportActivity report, String question) throws Exception {
		answer(report, question);
		Intent draw = started(report);
		assertEquals(text(row(report, question)), question + " | " + draw.getStringExtra("points") + " | ");
		PolygonActivity map = build(PolygonActivity.class, draw);
		map.findViewById(R.id.doneButton).performClick();
		idle();
		return shadowOf(map).getResultIntent().getStringExtra("data");
	}
}

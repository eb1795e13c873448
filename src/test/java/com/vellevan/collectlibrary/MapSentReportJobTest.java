package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.content.Intent;

/** Job 55: a sent report shows once on the Arc map, also after the send service has finished. */
public class MapSentReportJobTest extends TestHost {

	@Test
	public void showsASentReportOnce() throws Exception {
		lastKnownLocation();
		DashboardActivity dash = login();
		AddTab add = downloadProgram(dash);
		final ReportActivity report = newReport(add, "Site Survey");
		fill(report, "Bridge 7");
		report.findViewById(R.id.sendButton).performClick();
		assertTrue("report closed", waitFor(new Cond() {
			public boolean ok() {
				return report.isFinishing();
			}
		}, 20000));
		Intent sent = shadowOf(add).getNextStartedActivityForResult().intent;
		shadowOf(add).receiveResult(sent, shadowOf(report).getResultCode(), shadowOf(report).getResultIntent());
		build(ViewTab.class, started(add));
		final MapTab map = open(dash, R.string.label_tab_title_map, MapTab.class);
		assertTrue("one graphic", waitFor(new Cond() {
			public boolean ok() {
				return map.arcGisGraphicLayer.getNumberOfGraphics() == 1;
			}
		}, 20000));
		runServices(1);
		assertEquals(1, map.arcGisGraphicLayer.getNumberOfGraphics());
	}
}

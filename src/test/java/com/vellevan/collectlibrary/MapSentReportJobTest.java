package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 55: a sent report shows once on the Arc map, also after the send service has finished. */
public class MapSentReportJobTest extends TestHost {

	@Test
	public void showsASentReportOnce() throws Exception {
		lastKnownLocation();
		DashboardActivity dash = login();
		ReportSendJobTest.sendsBridge7(downloadProgram(dash));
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

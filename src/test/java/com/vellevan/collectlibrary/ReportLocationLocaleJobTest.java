package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

/** Job 20: with the device set to German, "Set GPS", "Use GPS" still puts the fix into the report header. */
public class ReportLocationLocaleJobTest extends TestHost {

	@Test
	public void setsTheReportLocationInGerman() throws Exception {
		inLocale(Locale.GERMANY, () -> {
			lastKnownLocation();
			ReportActivity report = newReport(downloadProgram(login()), "Site Survey");
			report.findViewById(R.id.setGpsButton).performClick();
			clickItem(report.getString(R.string.label_use_gps));
			assertEquals(report.getString(R.string.progress_location_updated) + " | ", toast());
			save(report);
			assertEquals("38.8977 | -77.0365 | 18SUJ 23394 07396", stored("select GPSLat, GPSLon, GPSMGRS from ReportHeader"));
		});
	}
}

package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

/** Job 33: with the device set to German, the GPS position still answers a latitude/longitude question with '.' decimals. */
public class PositionAnswerLocaleJobTest extends TestHost {

	@Test
	public void answersWithThePositionInGerman() throws Exception {
		inLocale(Locale.GERMANY, () -> {
			lastKnownLocation();
			ReportActivity report = newReport(downloadProgram(login()), "Site Survey");
			answer(report, "Position");
			clickItem(report.getString(R.string.label_use_gps));
			assertEquals("Position | 38.897700, -77.036500 | ", text(row(report, "Position")));
		});
	}
}

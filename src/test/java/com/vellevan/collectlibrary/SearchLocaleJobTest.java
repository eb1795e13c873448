package com.vellevan.collectlibrary;

import java.util.Locale;

import org.junit.Test;

/** Job 53 under a device locale with other AM/PM markers: search the server's reports and check the found one out. */
public class SearchLocaleJobTest extends TestHost {

	/** The search finds and checks out the report under a Japanese device locale. */
	@Test
	public void findsAReportUnderAJapaneseLocale() throws Exception {
		DashboardActivity dash = login();
		downloadProgram(dash);
		inLocale(Locale.JAPAN, () -> SearchJobTest.checksOutItem42(dash));
	}
}

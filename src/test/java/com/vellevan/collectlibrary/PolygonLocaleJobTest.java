package com.vellevan.collectlibrary;

import org.junit.Test;

import java.util.Locale;

/** Job 35: with the device set to German, drawn shapes are saved and come back when the report opens again. */
public class PolygonLocaleJobTest extends TestHost {

	@Test
	public void drawsAndReopensShapesInGerman() throws Exception {
		inLocale(Locale.GERMANY, PolygonAnswerJobTest::drawAndReopen);
	}
}

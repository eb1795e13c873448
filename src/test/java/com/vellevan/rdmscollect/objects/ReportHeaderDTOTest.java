/*
 * Fills a report header with one detail, writes it to XML with a Simple XML Persister that is
 * given DateMatcher, and checks two pieces of the text. It then reads the XML back into a new
 * ReportHeaderDTO and compares every field that was set.
 */
package com.vellevan.rdmscollect.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.vellevan.rdmscollect.utils.DateMatcher;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * A report header written and read back with Simple XML as the web requests do it: dates through
 * DateMatcher, the status through Base64 (android.util.Base64, hence Robolectric; the DTO needs the
 * framework only, not the app's Application).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReportHeaderDTOTest {

	@Test
	public void reportHeaderSurvivesXmlRoundTrip() throws Exception {
		// 2024-05-01T10:20:30 UTC
		Date assessed = new Date(1714558830000L);

		ReportHeaderDTO dto = new ReportHeaderDTO();
		dto.Id = 7;
		dto.DeviceId = 3;
		dto.DeviceGuid = "0f8fad5b-d9cb-469f-a165-70867728950e";
		dto.SectorId = 2;
		dto.AssessmentId = 11;
		dto.ProgramId = 5;
		dto.Subject = "Bridge 12";
		dto.GPSLat = 38.89;
		dto.GPSLon = -77.03;
		dto.DateAssessed = assessed;
		dto.DateCreated = assessed;
		dto.DateUpdated = assessed;
		dto.DatePosted = assessed;
		dto.ReportHeaderGuid = "7c9e6679-7425-40de-944b-e07fc1f90ae7";
		// 264 is 0x108, so as eight big-endian bytes it is 00 00 00 00 00 00 01 08, and the Base64
		// of those bytes is the expected Status text.
		dto.setStatus(264);
		ReportDetailDTO detail = new ReportDetailDTO();
		detail.Id = 1;
		detail.QuestionId = 101;
		detail.AnswerText = "Good";
		detail.ReportHeaderGuid = dto.ReportHeaderGuid;
		dto.Details.add(detail);

		// DateMatcher is the Persister's Matcher, so the Date fields go through its transform and
		// not Simple's default one.
		Serializer serializer = new Persister(new DateMatcher());
		StringWriter writer = new StringWriter();
		serializer.write(dto, writer);
		String xml = writer.toString();

		// The expected text has no zone and no milliseconds. It only matches if DateMatcher
		// formats at UTC offset zero, and the read-back dates only compare equal because this date
		// is a whole number of seconds.
		assertTrue(xml, xml.contains("<DateAssessed>2024-05-01T10:20:30</DateAssessed>"));
		assertTrue(xml, xml.contains("<Status>AAAAAAAAAQg=</Status>"));

		// The false turns off Simple's strict mode, so elements in the XML that the class does not
		// map are skipped instead of failing the read.
		ReportHeaderDTO back = serializer.read(ReportHeaderDTO.class,
				new ByteArrayInputStream(xml.getBytes("UTF-8")), false);

		assertEquals(7, back.Id);
		assertEquals(3, back.DeviceId);
		assertEquals(dto.DeviceGuid, back.DeviceGuid);
		assertEquals(2, back.SectorId);
		assertEquals(11, back.AssessmentId);
		assertEquals(5, back.ProgramId);
		assertEquals("Bridge 12", back.Subject);
		// A delta of 0.0 requires the written decimal text to parse back to exactly the same
		// double.
		assertEquals(38.89, back.GPSLat, 0.0);
		assertEquals(-77.03, back.GPSLon, 0.0);
		assertEquals(assessed, back.DateAssessed);
		assertEquals(assessed, back.DateCreated);
		assertEquals(assessed, back.DateUpdated);
		assertEquals(assessed, back.DatePosted);
		assertEquals(dto.ReportHeaderGuid, back.ReportHeaderGuid);
		assertEquals(264L, back.getStatus());
		assertEquals(1, back.Details.size());
		assertEquals(101, back.Details.get(0).QuestionId);
		assertEquals("Good", back.Details.get(0).AnswerText);
	}
}

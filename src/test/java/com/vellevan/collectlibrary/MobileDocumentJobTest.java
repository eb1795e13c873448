/*
 * Checks out a report and picks the mobile reports action on its row in the reports tab, expecting
 * a view intent with the Word document MIME type. The document is read back through the content
 * resolver as a zip, and its main part must hold the report's answers.
 */
package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import android.content.Intent;



/** Job 52: a document made on the device from a mobile template opens in a viewer app. */
public class MobileDocumentJobTest extends TestHost {

	@Test
	public void opensAMobileDocument() throws Exception {
		DashboardActivity dash = login();
		downloadProgram(dash);
		checkOut(dash, "Main*", "Item 42");
		ViewTab reports = open(dash, R.string.label_tab_title_view, ViewTab.class);
		clickRow(list(reports, R.id.reportlist), "Main St bridge");
		clickItem(reports.getString(R.string.label_mobile_reports));
		Intent view = started(reports);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", view.getType());
		// the template filled with the report's answers
		ZipInputStream docx = new ZipInputStream(reports.getContentResolver().openInputStream(view.getData()));
		String body = null;
		// Every entry is scanned, and readAllBytes reads only the current entry; if
		// word/document.xml is absent, body stays null and the final check throws.
		for (ZipEntry e = docx.getNextEntry(); e != null; e = docx.getNextEntry()) {
			if (e.getName().equals("word/document.xml")) {
				body = new String(docx.readAllBytes(), "UTF-8");
			}
		}
		docx.close();
		assertTrue(body, body.contains("Cracked deck near pier 2") && body.contains("Cracks;Spalling"));
	}
}

/*
 * Checks out the Main St bridge report, asks for its reports and picks the Word format. It then
 * expects an ACTION_VIEW intent with the .docx MIME type, whose content URI can be read through
 * the content resolver.
 */
package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.InputStream;

import android.content.Intent;

/** Job 51: a server document of a report opens in a viewer app through the app's content provider. */
public class DocumentJobTest extends TestHost {

	@Test
	public void opensAServerDocument() throws Exception {
		DashboardActivity dash = login();
		downloadProgram(dash);
		checkOut(dash, "Main*", "Item 42");
		ViewTab reports = open(dash, R.string.label_tab_title_view, ViewTab.class);
		clickRow(list(reports, R.id.reportlist), "Main St bridge");
		clickItem(reports.getString(R.string.label_reports));
		yes();
		clickItem(reports.getString(R.string.word));
		Intent view = started(reports);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", view.getType());
		InputStream in = reports.getContentResolver().openInputStream(view.getData());
		byte[] head = new byte[2];
		assertEquals(2, in.read(head));
		in.close();
		// A .docx file is a ZIP archive, and ZIP data begins with "PK", so the first two bytes
		// show that the served content has that form.
		assertEquals("PK", new String(head, "US-ASCII"));
	}
}

package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import android.content.ContentResolver;
import android.net.Uri;

/** Job 73: the report documents provider serves a viewer app a file of the app's cache and refuses a path outside it. */
public class ReportProviderJobTest extends TestHost {

	@Test
	public void servesCachedDocumentsOnly() throws Exception {
		DashboardActivity dash = login();
		// a document the app made, in its cache, and a private file beside the cache
		File cache = dash.getCacheDir();
		write(new File(cache, "Summary.pdf"), "%PDF-1.4 summary");
		write(new File(cache.getParentFile(), "private.pdf"), "private");
		ContentResolver viewer = dash.getContentResolver();
		Uri document = Uri.parse(ReportContentProvider.CONTENT_PREFIX + "Summary.pdf");
		assertEquals("application/pdf", viewer.getType(document));
		InputStream in = viewer.openInputStream(document);
		assertEquals("%PDF-1.4 summary", new String(in.readAllBytes(), "US-ASCII"));
		in.close();
		try {
			viewer.openInputStream(Uri.parse(ReportContentProvider.CONTENT_PREFIX + "../private.pdf")).close();
			fail("a file outside the cache was served");
		} catch (FileNotFoundException refused) {
		}
	}

	private static void write(File file, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("US-ASCII"));
		out.close();
	}
}

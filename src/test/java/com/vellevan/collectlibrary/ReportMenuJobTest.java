/*
 * Saves a draft, opens it with Edit from its Reports row and checks the report activity gets the
 * row's guid and shows its saved answer. It then puts an empty file where FileUtils places a
 * picture for that guid, deletes the report from the same row menu, and checks that the row, the
 * header, the details and the file are all gone.
 */
package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;

import android.widget.ListView;

import com.vellevan.collectlibrary.helpers.FileUtils;
import com.vellevan.collectlibrary.helpers.UserDBHelper;
import com.vellevan.collectlibrary.helpers.UserHelper;
import com.vellevan.rdmscollect.storage.ReportDetailMobileDTOStorage;
import com.vellevan.rdmscollect.storage.ReportHeaderMobileDTOStorage;

/** Job 47: Edit on a Reports list row opens the report; Delete removes its rows and files. */
public class ReportMenuJobTest extends TestHost {

	@Test
	public void editsAndDeletesAReport() throws Exception {
		DashboardActivity dash = login();
		saveDraft(downloadProgram(dash), "Culvert 7");
		ViewTab reports = open(dash, R.string.label_tab_title_view, ViewTab.class);
		final ListView list = list(reports, R.id.reportlist);
		final String guid = guid(list, "Culvert 7");
		clickRow(list, "Culvert 7");
		clickItem(reports.getString(R.string.label_edit));
		// The intent Edit started is turned into the report activity under test.
		ReportActivity report = report(started(reports));
		assertEquals(guid, report.getIntent().getStringExtra("rpt_guid"));
		assertEquals("Describe the site | Deck cracked | ", text(row(report, "Describe the site")));
		// a picture of the report, where the camera puts it
		File photo = FileUtils.getImageFile("photo.jpg", guid);
		// createNewFile returns false when a file is already there, so this also shows the path
		// was free.
		assertTrue(photo.createNewFile());
		UserDBHelper db = UserHelper.getCurrentUserDB();
		// Details exist before the delete, so the null check below shows the delete removed them.
		assertNotNull(ReportDetailMobileDTOStorage.getDetails(db, guid));
		clickRow(list, "Culvert 7");
		clickItem(reports.getString(R.string.label_delete));
		yes();
		// Deletion is asynchronous; the list text is polled for up to 20 seconds.
		assertTrue("report gone from the list", waitFor(new Cond() {
			public boolean ok() {
				return !text(list).contains("Culvert 7");
			}
		}, 20000));
		assertNull(ReportHeaderMobileDTOStorage.getReportByGuid(db, guid, false));
		assertNull(ReportDetailMobileDTOStorage.getDetails(db, guid));
		// The picture file goes with the report's rows.
		assertFalse(photo.exists());
	}
}

package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.widget.ListView;

import org.robolectric.shadows.ShadowDialog;

import com.vellevan.collectlibrary.controls.LookupDialog;

/** Job 9: the dashboard's second page shows its shortcuts, opens the web link and a new report, and Back turns to the first page. */
public class DashboardPageJobTest extends TestHost {

	@Test
	public void usesTheSecondPage() throws Exception {
		final DashboardActivity dash = login();
		// the program menu downloads the program and builds the pages again, now with the assessment's shortcut
		final Dialog[] menu = new Dialog[1];
		assertTrue("program menu", waitFor(new Cond() {
			public boolean ok() {
				shadowOf(dash).clickMenuItem(R.id.city_menu_item);
				idle();
				menu[0] = ShadowDialog.getLatestDialog();
				return menu[0] instanceof LookupDialog && menu[0].isShowing();
			}
		}, 20000));
		clickRow((ListView) menu[0].findViewById(R.id.itemList), "Field Inspections");
		assertTrue("downloaded", waitFor(new Cond() {
			public boolean ok() {
				return (dash.getString(R.string.progress_update_complete) + " | ").equals(toast());
			}
		}, 30000));
		// the dashboard is told again, with the pages built anew, once the program's document lists are in: the task after them
		CountDownLatch queued = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
		assertTrue(queued.await(30, TimeUnit.SECONDS));
		idle();
		assertEquals("Site\nSurvey | Web\nsite | Image | Back | ", turnPage(dash, "More"));
		Intent web = tapIcon(dash, "Web site");
		assertEquals(Intent.ACTION_VIEW + " https://www.example.com/", web.getAction() + " " + web.getDataString());
		ReportActivity report = report(tapIcon(dash, "Site Survey"));
		assertEquals("Site Survey", report.getSupportActionBar().getTitle().toString());
		dash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertTrue(text(dash.findViewById(R.id.dashboard_layout)).startsWith("Add | "));
	}
}

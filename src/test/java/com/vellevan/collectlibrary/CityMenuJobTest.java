package com.vellevan.collectlibrary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.app.Dialog;
import android.widget.ListView;

import org.robolectric.shadows.ShadowDialog;

import com.vellevan.collectlibrary.controls.LookupDialog;

/** Job 11: the dashboard's program menu downloads the chosen program. */
public class CityMenuJobTest extends TestHost {

	@Test
	public void downloadsFromTheProgramMenu() throws Exception {
		final DashboardActivity dash = login();
		final Dialog[] menu = new Dialog[1];
		// the menu lists the programs once the dashboard has fetched them (until then it fetches again)
		assertTrue("program menu", waitFor(new Cond() {
			public boolean ok() {
				menu[0] = ShadowDialog.getLatestDialog();
				if (menu[0] == null || !menu[0].isShowing()) {
					shadowOf(dash).clickMenuItem(R.id.city_menu_item);
					idle();
					menu[0] = ShadowDialog.getLatestDialog();
				}
				return menu[0] instanceof LookupDialog && menu[0].isShowing();
			}
		}, 20000));
		clickRow((ListView) menu[0].findViewById(R.id.itemList), "Field Inspections");
		assertTrue("downloaded", waitFor(new Cond() {
			public boolean ok() {
				return (dash.getString(R.string.progress_update_complete) + " | ").equals(toast());
			}
		}, 30000));
		AddTab add = open(dash, R.string.label_tab_title_add, AddTab.class);
		String assessments = text(list(add, R.id.ListViewAsmnts));
		assertTrue(assessments, assessments.contains("Site Survey | Program: Field Inspections"));
	}
}

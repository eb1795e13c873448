/*
 * Sends an alert through the new-alert dialog, then deletes it from its row in the alert list and
 * confirms. The test checks two things: the list shows its no-results view with the alert's text
 * gone from the window, and the current user's database, read through AlertMobileDTOStorage, holds
 * no alert with that body.
 */
package com.vellevan.collectlibrary;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import org.robolectric.shadows.ShadowDialog;

import com.vellevan.collectlibrary.helpers.UserHelper;
import com.vellevan.rdmscollect.objects.AlertItem;
import com.vellevan.rdmscollect.storage.AlertMobileDTOStorage;

/** Job 64: deleting an alert sent in this session from the alerts screen removes its stored row. */
public class AlertDeleteJobTest extends TestHost {

	@Test
	public void deletesASentAlert() throws Exception {
		DashboardActivity dash = login();
		final AlertTab tab = open(dash, R.string.label_alerts_title, AlertTab.class);
		shadowOf(tab).clickMenuItem(R.id.action_new);
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.etBody)).setText("Bridge closed");
		d.findViewById(R.id.sendButton).performClick();
		// The row is found by the body just typed, so the send must already have put the alert in
		// the list.
		clickRow(list(tab, R.id.conf_msg_list), "Bridge closed");
		clickItem(tab.getString(R.string.label_delete));
		yes();
		// waitFor polls the no-results view for up to 10000 ms, because the list may not change at
		// once after the delete.
		assertTrue("no alerts", waitFor(new Cond() {
			public boolean ok() {
				return tab.findViewById(R.id.textViewNoResults).getVisibility() == View.VISIBLE;
			}
		}, 10000));
		String shown = text(tab.getWindow().getDecorView());
		assertTrue(shown, !shown.contains("Bridge closed"));
		for (AlertItem stored : AlertMobileDTOStorage.getAlerts(UserHelper.getCurrentUserDB())) {
			assertFalse("row left", stored.getAlertBody().equals("Bridge closed"));
		}
	}
}

/*
 * Opens the alerts screen, fills a new alert with body text and the priority box checked, sends
 * it, and expects the alert list's text to include the body.
 */
package com.vellevan.collectlibrary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;

import org.robolectric.shadows.ShadowDialog;

/** Job 62: send an alert from the alerts screen. */
public class AlertJobTest extends TestHost {

	@Test
	public void sendsAnAlert() throws Exception {
		DashboardActivity dash = login();
		AlertTab tab = open(dash, R.string.label_alerts_title, AlertTab.class);
		shadowOf(tab).clickMenuItem(R.id.action_new);
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.etBody)).setText("Bridge closed");
		((CheckBox) d.findViewById(R.id.cbPriority)).setChecked(true);
		d.findViewById(R.id.sendButton).performClick();
		// The whole list's text is searched rather than one row, so the check holds wherever the
		// new alert is placed.
		String alerts = text(list(tab, R.id.conf_msg_list));
		assertTrue(alerts, alerts.contains("Bridge closed"));
	}
}

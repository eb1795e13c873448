/*
 * Fakes a push message by broadcasting a receive intent addressed to the app's package, then
 * starts by hand each GcmIntentService the receiver asked for, since Robolectric records started
 * services without running them. It then waits for a notification carrying the message text and
 * checks that the Alerts tab lists the same text.
 */
package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.vellevan.collectlibrary.helpers.GcmIntentService;

/** Job 63: a pushed alert becomes a notification and a row in the alerts list. */
public class PushedAlertJobTest extends TestHost {

	@Test
	public void showsAPushedAlert() throws Exception {
		DashboardActivity dash = login();
		Application app = RuntimeEnvironment.getApplication();
		// The action and the package category are what the push receiver matches; the "message"
		// extra is the alert text asserted below.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.addCategory(app.getPackageName());
		push.putExtra("message", "Storm warning");
		app.sendBroadcast(push);
		idle();
		Intent svc;
		// Drains every recorded service start; only those naming GcmIntentService are built and
		// given a start command, and the rest are dropped.
		while ((svc = shadowOf(app).getNextStartedService()) != null) {
			if (svc.getComponent() != null && svc.getComponent().getClassName().equals(GcmIntentService.class.getName())) {
				Robolectric.buildService(GcmIntentService.class, svc).create().startCommand(0, 1);
			}
		}
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is polled for up to 20 seconds rather than checked once.
		assertTrue("notified", waitFor(new Cond() {
			public boolean ok() {
				return !shadowOf(nm).getAllNotifications().isEmpty();
			}
		}, 20000));
		// Only the first notification is read, so a second one posted earlier would fail this
		// check.
		assertEquals("Storm warning", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString());
		AlertTab tab = open(dash, R.string.label_alerts_title, AlertTab.class);
		String alerts = text(list(tab, R.id.conf_msg_list));
		assertTrue(alerts, alerts.contains("Storm warning"));
	}
}

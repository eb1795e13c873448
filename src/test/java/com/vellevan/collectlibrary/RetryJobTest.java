/*
 * Saves a draft, stops the stub server while keeping its port, and sends the draft so the failed
 * send schedules a retry alarm. It restarts the server on that port, fires the alarm's pending
 * intent by hand, runs the resulting service and checks that the server then holds the report.
 */
package com.vellevan.collectlibrary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.app.AlarmManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stubserver.StubServer;

/** Job 45: a report that could not be sent goes out when the retry alarm fires. */
public class RetryJobTest extends TestHost {

	@Test
	public void resendsWhenTheServerIsBack() throws Exception {
		DashboardActivity dash = login();
		saveDraft(downloadProgram(dash), "Culvert 5");
		// The port is kept so the restarted server answers at the address the app already uses.
		int port = server.port();
		stopServer();
		ViewTab reports = open(dash, R.string.label_tab_title_view, ViewTab.class);
		String guid = guid(list(reports, R.id.reportlist), "Culvert 5");
		clickRow(list(reports, R.id.reportlist), "Culvert 5");
		clickItem(reports.getString(R.string.label_send));
		runServices(1);
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		final ShadowAlarmManager alarm = shadowOf(alarms);
		// The retry alarm is polled for up to 30 seconds.
		assertTrue("retry alarm", waitFor(new Cond() {
			public boolean ok() {
				return alarm.peekNextScheduledAlarm() != null;
			}
		}, 30000));
		server = StubServer.start(port);
		// The shadow alarm manager never fires alarms itself, so the stored pending intent is sent
		// directly.
		alarm.getNextScheduledAlarm().operation.send();
		idle();
		runServices(1);
		assertTrue(onServer(guid, "Culvert 5").contains("<Subject>Culvert 5</Subject>"));
	}
}

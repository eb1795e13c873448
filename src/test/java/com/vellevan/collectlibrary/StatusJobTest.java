/*
 * Sends the app a sticky battery broadcast after login, then opens the health screen from the
 * dashboard and checks its visible text.
 */
package com.vellevan.collectlibrary;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.content.Intent;
import android.os.BatteryManager;

import org.robolectric.RuntimeEnvironment;

/** Job 65: the status screen shows the battery state. */
public class StatusJobTest extends TestHost {

	@Test
	public void showsTheBattery() throws Exception {
		DashboardActivity dash = login();
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra("health", BatteryManager.BATTERY_HEALTH_GOOD);
		battery.putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING);
		battery.putExtra("plugged", BatteryManager.BATTERY_PLUGGED_USB);
		battery.putExtra("level", 57);
		// Sent sticky, so a receiver registered later, when the health screen opens, still gets it
		// at once.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
		HealthTab health = open(dash, R.string.label_tab_title_health, HealthTab.class);
		idle();
		String shown = text(health.getWindow().getDecorView());
		// The level 57 must show as "57 %", and the health as the app's own label string for good.
		assertTrue(shown, shown.contains("57 %") && shown.contains(health.getString(R.string.label_batstr_good)));
	}
}

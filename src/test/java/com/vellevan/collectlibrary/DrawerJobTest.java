package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.app.Activity;
import android.widget.ListView;

import org.robolectric.shadows.ShadowActivity;

/** Job 10: a left-drawer row opens its screen, "Home" there closes it, and the right drawer's Preferences opens the settings for a result. */
public class DrawerJobTest extends TestHost {

	@Test
	public void navigatesByTheDrawers() throws Exception {
		DashboardActivity dash = login();
		clickRow((ListView) dash.findViewById(R.id.left_drawer), "Messages");
		MessagingTab messages = build(MessagingTab.class, started(dash));
		clickRow((ListView) messages.findViewById(R.id.left_drawer), "Home");
		assertTrue(messages.isFinishing());
		shadowOf(dash).clickMenuItem(R.id.prefs);
		clickRow((ListView) dash.findViewById(R.id.right_drawer), "Preferences");
		ShadowActivity.IntentForResult prefs = shadowOf(dash).getNextStartedActivityForResult();
		assertEquals(SettingsActivity.class.getName() + " 55", prefs.intent.getComponent().getClassName() + " " + prefs.requestCode);
		// the settings end with RESULT_FIRST_USER when they log out
		shadowOf(dash).receiveResult(prefs.intent, Activity.RESULT_FIRST_USER, null);
		assertTrue(dash.isFinishing());
	}
}

/*
 * Logs in once so the device remembers a user, then opens a fresh login screen and checks two
 * dialogs. In the known-users list, picking the user's row fills the username field. The app info
 * dialog shows the test server's service address and the data source.
 */
package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 5, 8: the login screen lists the users known on this device and shows the app's server and data source. */
public class KnownUsersJobTest extends TestHost {

	@Test
	public void listsKnownUsers() throws Exception {
		device();
		started(typeLogin("alice", "alice123"));
		Login login = Robolectric.buildActivity(Login.class).setup().visible().get();
		((EditText) login.findViewById(R.id.username)).setText("");
		login.findViewById(R.id.button1).performClick();
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		clickRow((ListView) d.findViewById(R.id.itemList), "alice | 0 unsent assessments");
		assertEquals("alice", ((EditText) login.findViewById(R.id.username)).getText().toString());
		login.findViewById(R.id.app_info).performClick();
		idle();
		d = ShadowDialog.getLatestDialog();
		String info = text(d.getWindow().getDecorView());
		assertTrue(info, info.contains("Service address | " + server.serviceAddress() + " | Data source | demo"));
	}
}

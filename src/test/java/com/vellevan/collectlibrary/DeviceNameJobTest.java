/*
 * Registers a second device under the name this device would take, "alice_" followed by
 * initNotificationService()'s value, with a fixed GUID, then logs in as alice. The login must show
 * the name-exists dialog. Its positive button must read Use, and pressing it starts the dashboard
 * and stores the other device's GUID as DeviceId in the default shared preferences.
 */
package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.Button;

import org.robolectric.shadows.ShadowAlertDialog;

import com.vellevan.collectlibrary.helpers.NotificationHelper;
import com.vellevan.collectlibrary.helpers.WebServiceHelper;
import com.vellevan.collectlibrary.requests.DeviceRegistrationRequest;
import com.vellevan.rdmscollect.objects.DeviceMobileDTO;

/** Job 4: another device already has the name this device gets; "Use" takes that device's id and the dashboard opens. */
public class DeviceNameJobTest extends TestHost {

	@Test
	public void usesTheDeviceOfTheSameName() throws Exception {
		device();
		DeviceRegistrationRequest other = new DeviceRegistrationRequest();
		other.Device = new DeviceMobileDTO();
		other.Device.DeviceName = "alice_" + NotificationHelper.initNotificationService();
		other.Device.DeviceGuid = "4f1c2d3e-5a6b-4c7d-8e9f-a0b1c2d3e4f5";
		// registerPda is called directly against the server so that the name is taken before the
		// login runs; the reply must contain NoError.
		String reply = WebServiceHelper.convertStreamToString(WebServiceHelper.registerPda(other, "alice", "alice123", true).httpStream);
		assertTrue(reply, reply.contains("NoError"));
		final Login login = typeLogin("alice", "alice123");
		// The wait ends only when the latest alert dialog is showing with the name-exists title,
		// for up to 20000 ms.
		assertTrue("name in use", waitFor(new Cond() {
			public boolean ok() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && login.getString(R.string.error_device_name_exists_title).equals(shadowOf(d).getTitle());
			}
		}, 20000));
		Button use = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(login.getString(R.string.label_use), use.getText().toString());
		use.performClick();
		assertEquals(DashboardActivity.class.getName(), started(login).getComponent().getClassName());
		assertEquals(other.Device.DeviceGuid, PreferenceManager.getDefaultSharedPreferences(login).getString("DeviceId", null));
	}
}

/*
 * Fakes a connected Wi-Fi network, logs in, downloads a program and opens the map tab. It waits up
 * to 20 seconds for the status text to read the no-assessments label. It then opens the layers and
 * overlay menu items and reads each dialog's text for the program's base-layer and overlay names.
 */
package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Job 55: the map screen loads the program's map services. */
public class MapJobTest extends TestHost {

	@Test
	public void showsTheProgramMap() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is registered both under its type and as the active network, so code that
		// asks either way sees Wi-Fi connected.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		DashboardActivity dash = login();
		downloadProgram(dash);
		final MapTab map = open(dash, R.string.label_tab_title_map, MapTab.class);
		final String none = map.getString(R.string.label_asmnt_none);
		waitFor(new Cond() {
			public boolean ok() {
				return none.equals(((TextView) map.findViewById(R.id.map_text)).getText().toString());
			}
		}, 20000);
		// Rechecks after the wait, since waitFor's boolean is not asserted and a timeout would
		// otherwise go unnoticed.
		assertEquals(none, ((TextView) map.findViewById(R.id.map_text)).getText().toString());
		shadowOf(map).clickMenuItem(R.id.action_layers);
		idle();
		String layers = text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertTrue(layers, layers.contains("Streets") && layers.contains("Offline streets"));
		shadowOf(map).clickMenuItem(R.id.action_overlay);
		idle();
		String overlays = text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertTrue(overlays, overlays.contains("Depots") && overlays.contains("Assets"));
	}
}

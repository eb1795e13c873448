package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import java.time.Duration;

import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;

/** Job 55: on a program without map services, the satellite, traffic and GPS buttons tapped before the Google map is ready do nothing; then satellite works. */
public class MapButtonsJobTest extends TestHost {

	@Test
	public void waitsForTheGoogleMap() throws Exception {
		lastKnownLocation();
		DashboardActivity dash = login();
		downloadProgram(dash, "Road Maintenance");
		MapTab map = open(dash, R.string.label_tab_title_map, MapTab.class);
		shadowOf(map).clickMenuItem(R.id.action_satellite);
		shadowOf(map).clickMenuItem(R.id.action_traffic);
		shadowOf(map).clickMenuItem(R.id.action_gps);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		shadowOf(map).clickMenuItem(R.id.action_satellite);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.googleMap.getMapType());
	}
}

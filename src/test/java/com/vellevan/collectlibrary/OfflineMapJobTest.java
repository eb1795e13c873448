/*
 * Without Wi-Fi, choosing the offline base layer shows the map-failed toast, and no tile package
 * exists in the maps folder. After Wi-Fi is enabled, a freshly opened map tab waits until that
 * layer is enabled. The package must then have content, the layer must be a local tiled layer
 * whose URL is that file, and the map must hold that same layer object under its id.
 */
package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import java.io.File;

import com.esri.android.map.ags.ArcGISLocalTiledLayer;
import com.vellevan.collectlibrary.helpers.FileUtils;

/** Job 57: with Wi-Fi the offline base map is downloaded into the maps folder and loaded; without Wi-Fi its layer fails. */
public class OfflineMapJobTest extends TestHost {

	@Test
	public void downloadsTheOfflineMap() throws Exception {
		DashboardActivity dash = login();
		downloadProgram(dash);
		MapTab map = open(dash, R.string.label_tab_title_map, MapTab.class);
		shadowOf(map).clickMenuItem(R.id.action_layers);
		idle();
		tapLayer("Offline streets");
		assertEquals(map.getString(R.string.error_map_failed, "Offline streets") + " | ", toast());
		File tpk = FileUtils.getMapFile("OfflineStreets.tpk");
		assertFalse(tpk.exists());
		wifi();
		// A new MapTab is opened so that its layer setup runs again with Wi-Fi on.
		final MapTab online = open(dash, R.string.label_tab_title_map, MapTab.class);
		final MapActivity.ArcServiceLayer offline = online.baseLayers.get(1);
		assertEquals("Offline streets", offline.toString());
		assertTrue("offline map loaded", waitFor(new Cond() {
			public boolean ok() {
				return offline.isEnabled();
			}
		}, 30000));
		assertTrue(tpk.length() > 0);
		assertTrue(offline.layer instanceof ArcGISLocalTiledLayer);
		assertEquals("file://" + tpk.getAbsolutePath(), offline.layer.getUrl());
		assertSame(offline.layer, online.arcMap.getLayerByID(offline.getLayerId()));
	}
}

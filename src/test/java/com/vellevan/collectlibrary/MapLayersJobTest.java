/*
 * Waits until every base and overlay layer of the downloaded program reports enabled, then checks
 * the starting state. The first base layer is selected and visible; the second base layer and the
 * second overlay are hidden. A tap in the layers dialog swaps the visible base layer, and tapping
 * an overlay twice shows it and then hides it.
 */
package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Job 56: the layers dialog changes the map's base layer; the overlays dialog turns an overlay on and off. */
public class MapLayersJobTest extends TestHost {

	@Test
	public void switchesLayers() throws Exception {
		wifi();
		DashboardActivity dash = login();
		downloadProgram(dash);
		final MapTab map = open(dash, R.string.label_tab_title_map, MapTab.class);
		// Base and overlay layers are merged into one list so that a single loop can wait for all
		// of them; the copy is taken once, before the wait starts.
		final List<MapActivity.ArcServiceLayer> layers = new ArrayList<MapActivity.ArcServiceLayer>(map.baseLayers);
		layers.addAll(map.overLayLayers);
		assertTrue("layers loaded", waitFor(new Cond() {
			public boolean ok() {
				for (MapActivity.ArcServiceLayer layer : layers) {
					if (!layer.isEnabled()) {
						return false;
					}
				}
				return true;
			}
		}, 30000));
		// Positions follow the program's layer order; the two toString checks below confirm that
		// the picked indices name the expected layers before visibility is tested.
		MapActivity.ArcServiceLayer streets = map.baseLayers.get(0), offline = map.baseLayers.get(1), assets = map.overLayLayers.get(1);
		assertEquals("Offline streets", offline.toString());
		assertEquals("Assets", assets.toString());
		assertTrue("selected base layer shown once loaded", streets.isSelected() && streets.layer.isVisible());
		assertFalse(offline.layer.isVisible() || assets.layer.isVisible());
		shadowOf(map).clickMenuItem(R.id.action_layers);
		idle();
		tapLayer("Offline streets");
		assertTrue(offline.layer.isVisible());
		assertFalse(streets.layer.isVisible());
		shadowOf(map).clickMenuItem(R.id.action_overlay);
		idle();
		tapLayer("Assets");
		assertTrue(assets.layer.isVisible());
		tapLayer("Assets");
		assertFalse(assets.layer.isVisible());
	}
}

/*
 * Opens the identify map from the Nearest asset question and waits until every overlay layer is
 * enabled and the map is loaded. A tap where nothing is stored must raise the no-results toast. A
 * tap at the Main St bridge must show a view whose identify list holds the SiteDescription pair.
 * Its Import button finishes the map, and the result handed back fills Nearest asset with the
 * identified label and Describe the site with the imported text.
 */
package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.widget.ListView;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import com.esri.core.geometry.Point;

/** Job 36: a tap on a stored report's place lists its attributes, Import sets the matching answers; a tap on nothing finds nothing. */
public class IdentifyJobTest extends TestHost {

	@Test
	public void importsTheIdentifiedAttributes() throws Exception {
		ReportActivity report = newReport(downloadProgram(login()), "Site Survey");
		answer(report, "Nearest asset");
		Intent identify = started(report);
		final IdentifyActivity map = build(IdentifyActivity.class, identify);
		// Taps before the overlays and map are ready could be identified against nothing, so the
		// wait covers both.
		assertTrue("overlays ready", waitFor(new Cond() {
			public boolean ok() {
				for (MapActivity.ArcServiceLayer overlay : map.overLayLayers) {
					if (!overlay.isEnabled()) {
						return false;
					}
				}
				return map.arcMap != null && map.arcMap.isLoaded();
			}
		}, 20000));
		// nothing stored at 30 S, 100 E
		tap(map, 100, -30);
		final String nothing = map.getString(R.string.no_identify_results_message) + " | ";
		assertTrue("nothing found", waitFor(new Cond() {
			public boolean ok() {
				return nothing.equals(toast());
			}
		}, 20000));
		// "Main St bridge" is stored at 38.89 N, 77.03 W
		tap(map, -77.03, 38.89);
		final View[] content = new View[1];
		assertTrue("attributes listed", waitFor(new Cond() {
			public boolean ok() {
				// The attribute list is searched among every view the window manager holds, not
				// only the activity's own layout.
				for (View v : ((ShadowWindowManagerImpl) Shadow.extract(map.getWindowManager())).getViews()) {
					ListView pairs = (ListView) v.findViewById(R.id.identify_list);
					for (int i = 0; pairs != null && i < pairs.getAdapter().getCount(); i++) {
						if (new Pair<String, String>("SiteDescription", "Cracked deck near pier 2").equals(pairs.getAdapter().getItem(i))) {
							content[0] = v;
						}
					}
				}
				return content[0] != null;
			}
		}, 20000));
		content[0].findViewById(R.id.importButton).performClick();
		idle();
		assertTrue(map.isFinishing());
		shadowOf(report).receiveResult(identify, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		idle();
		assertEquals("Nearest asset | " + map.getString(R.string.property_identified) + " | ", text(row(report, "Nearest asset")));
		assertEquals("Describe the site | Cracked deck near pier 2 | ", text(row(report, "Describe the site")));
	}

	/**
	 * Converts longitude and latitude to a map point, then to screen pixels, so onSingleTap gets
	 * the coordinates a finger at that place would give; idle() then lets the tap's work run.
	 */
	private static void tap(IdentifyActivity map, double lon, double lat) {
		Point at = map.arcMap.toScreenPoint(map.arcGISfragment.convertToMapPoint(lon, lat));
		map.onSingleTap((float) at.getX(), (float) at.getY());
		idle();
	}
}

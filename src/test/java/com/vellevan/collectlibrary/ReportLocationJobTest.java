/*
 * Sets the report header's location twice through "Set GPS" and "Use GPS": first with permission
 * and the GPS provider on but no fix, which must toast the no-GPS error, then with a last known
 * GPS fix, which must toast that the location was updated. After saving, the header row holds the
 * latitude, longitude and the MGRS built from them.
 */
package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;

/** Job 20: "Set GPS", "Use GPS" puts the device's fix and its MGRS into the report header; without a fix it says so. */
public class ReportLocationJobTest extends TestHost {

	@Test
	public void setsTheReportLocation() throws Exception {
		// Permission and an enabled provider come first, so the first attempt fails only for want
		// of a fix.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ReportActivity report = newReport(downloadProgram(login()), "Site Survey");
		report.findViewById(R.id.setGpsButton).performClick();
		clickItem(report.getString(R.string.label_use_gps));
		assertEquals(report.getString(R.string.error_no_gps) + " | ", toast());
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(38.8977);
		here.setLongitude(-77.0365);
		here.setAccuracy(5);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// The same menu is used again; the fix now set is what it reads.
		report.findViewById(R.id.setGpsButton).performClick();
		clickItem(report.getString(R.string.label_use_gps));
		assertEquals(report.getString(R.string.progress_location_updated) + " | ", toast());
		save(report);
		// Latitude and longitude keep the four decimals given to the Location, and the MGRS is
		// stored in space-separated groups.
		assertEquals("38.8977 | -77.0365 | 18SUJ 23394 07396", stored("select GPSLat, GPSLon, GPSMGRS from ReportHeader"));
	}
}

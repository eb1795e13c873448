package com.vellevan.collectlibrary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.Manifest;
import android.location.LocationManager;
import android.location.Location;
import org.robolectric.RuntimeEnvironment;
import android.content.Context;
import android.app.Dialog;
import org.robolectric.shadows.ShadowDialog;
import android.widget.EditText;

/** Jobs 33, 34: the device's GPS position answers a latitude/longitude question; a typed grid reference answers an MGRS question. */
public class PositionAnswerJobTest extends TestHost {

	@Test
	public void answersWithThePosition() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(38.8977);
		here.setLongitude(-77.0365);
		here.setAccuracy(5);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		ReportActivity report = newReport(downloadProgram(login()), "Site Survey");
		answer(report, "Position");
		clickItem(report.getString(R.string.label_use_gps));
		assertEquals("Position | 38.897700, -77.036500 | ", text(row(report, "Position")));
		answer(report, "Grid reference");
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.etMGRS)).setText("18SUJ2337106519");
		d.findViewById(R.id.saveButton).performClick();
		idle();
		assertEquals("Grid reference | 18SUJ2337106519 | ", text(row(report, "Grid reference")));
	}
}

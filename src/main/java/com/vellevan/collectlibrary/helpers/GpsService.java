/*
 * A started service that reads the last known location once a minute on a timer. Each tick starts
 * a new thread that picks the best enabled provider and formats its last fix as "lat, lon".
 * onDestroy sets a cancelled flag and shuts the timer down, which stops any further ticks.
 */
package com.vellevan.collectlibrary.helpers;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;

import com.vellevan.collectlibrary.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GpsService extends Service
{
	private Timer timer = new Timer();
	/**
	 * Checked inside each tick, so a tick that fires after onDestroy starts no thread.
	 */
	private boolean cancelled = false;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
	   dorepeat();
	   // START_STICKY asks the system to restart the service if it is killed, which calls dorepeat
	   // again.
	   return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) { return null; }

	@Override
	public void onDestroy()
	{
		cancelled = true;
		timer.cancel();
		timer.purge();
		// With the timer set to null, dorepeat does nothing if a start command arrives after
		// destruction.
		timer = null;
	}

	private void dorepeat()
	{
		if (timer != null)
		{
			// The first run is immediate, then every 60000 ms. Each start command schedules one
			// more task on the same timer.
			timer.scheduleAtFixedRate(new TimerTask()
			{
				@Override
				public void run()
				{
					if (cancelled == false)
					{
						// run on another thread
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								getGpsCoords();
							}
						}).start();
					}
				}
			}, 0, 60000); // millis

		}
	}

	private String getGpsCoords() 
	{
		String s = null;
		LocationManager locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria crit = new Criteria();
		crit.setAccuracy(android.location.Criteria.NO_REQUIREMENT);
		crit.setPowerRequirement(android.location.Criteria.NO_REQUIREMENT);
		crit.setAltitudeRequired(false);
		crit.setBearingRequired(false);
		crit.setSpeedRequired(false);
		// With no requirements on accuracy, power, altitude, bearing or speed, any enabled
		// provider qualifies. Null means that none is enabled.
		String provider = locMgr.getBestProvider(crit, true);
		if (provider != null) 
		{
			Location lastKnownLocation = locMgr.getLastKnownLocation(provider);
			if (lastKnownLocation != null) 
			{
				Log.i(Float.toString(lastKnownLocation.getAccuracy()),"accur");
				// The US symbols make the decimal separator a "." whatever the device's locale is,
				// and the pattern comes from a string resource.
				NumberFormat decFmt = new DecimalFormat(getString(R.string.numfmt_gps), new DecimalFormatSymbols(Locale.US));

				String strLat = decFmt.format(lastKnownLocation.getLatitude());
				String strLon = decFmt.format(lastKnownLocation.getLongitude());
				s = strLat + ", " + strLon;
			}

		}
		// Null when no provider is enabled or the provider has no last known fix.
		return s;
	}	


}

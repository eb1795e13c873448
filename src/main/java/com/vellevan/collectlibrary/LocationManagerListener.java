package com.vellevan.collectlibrary;

import android.location.Location;

/**
 * What a LocationAwareFragment tells the activity that hosts it.
 */
public interface LocationManagerListener
{
	/**
	 * A new fix from one of the location providers.
	 */
	void onLocationChanged(Location location);

	/**
	 * Every provider the updates came from has been switched off.
	 */
	void locationManagerDisconnected();

	/**
	 * Updates were asked for, but no location provider is available or allowed.
	 */
	void locationManagerConnectionFailed();
}

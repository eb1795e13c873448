package com.vellevan.collectlibrary;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.android.gms.maps.LocationSource;
import com.vellevan.collectlibrary.helpers.MGRSHelper;

/**
 * A fragment without a view that obtains location data for its activity from the device's GPS and
 * network providers. The activity must implement LocationManagerListener; it gets every fix and
 * hears when the providers are lost or missing. A map's location listener given to activate gets
 * every fix as well.
 */
public class LocationAwareFragment extends Fragment implements LocationListener
{
	/**
	 * Argument: start updates as soon as the fragment runs.
	 */
	private static final String KEY_UPDATES_REQUESTED = "com.vellevan.rdmscollect.KEY_UPDATES_REQUESTED";

	/**
	 * The fastest interval and the smallest distance between two updates from a provider.
	 */
	private static final long MIN_TIME_MS = 5000;
	private static final float MIN_DISTANCE_M = 0;

	/**
	 * A fix this much newer than the kept one replaces it even when it is less accurate.
	 */
	private static final long TWO_MINUTES_MS = 2 * 60 * 1000;

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private LocationManagerListener listener;
	private LocationManager locationManager;
	private LocationSource.OnLocationChangedListener mapListener;
	private Location currentLocation;

	/**
	 * Whether the host wants updates; they run only while the fragment is resumed.
	 */
	private boolean updatesRequested;
	private boolean listening;

	/**
	 * Whether a provider we listen to is switched on; only then can it be lost.
	 */
	private boolean connected;

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(final Activity activity)
	{
		super.onAttach(activity);
		try
		{
			this.listener = (LocationManagerListener) activity;
		}
		catch (final ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement LocationManagerListener");
		}
		this.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// startUpdates may already have been called before the fragment was attached.
		final Bundle args = this.getArguments();
		if (args != null && args.getBoolean(KEY_UPDATES_REQUESTED, false))
		{
			this.updatesRequested = true;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		if (this.updatesRequested)
		{
			this.requestUpdates();
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onPause()
	 */
	@Override
	public void onPause()
	{
		// Updates are paused with the activity; a request made before stays and restarts them.
		this.removeUpdates();
		super.onPause();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onDetach()
	 */
	@Override
	public void onDetach()
	{
		super.onDetach();
		this.listener = null;
		this.locationManager = null;
	}

	/**
	 * Asks for updates. Before the fragment is resumed this only records the request.
	 */
	public void startUpdates()
	{
		this.updatesRequested = true;
		if (this.isResumed())
		{
			this.requestUpdates();
		}
	}

	public void stopUpdates()
	{
		this.updatesRequested = false;
		this.removeUpdates();
	}

	/**
	 * The best fix known: the last one received, or else the providers' last known one. Null when
	 * there is none or the fragment is not attached yet.
	 */
	public Location getLocation()
	{
		if (this.currentLocation == null && this.locationManager != null)
		{
			for (final String provider : PROVIDERS)
			{
				try
				{
					this.keepIfBetter(this.locationManager.getLastKnownLocation(provider));
				}
				catch (final SecurityException e)
				{
					// Without the location permission nothing is known.
				}
				catch (final IllegalArgumentException e)
				{
					// The device has no such provider.
				}
			}
		}
		return this.currentLocation;
	}

	/**
	 * The map's listener gets every fix from now on; updates start.
	 */
	public void activate(final LocationSource.OnLocationChangedListener l)
	{
		this.mapListener = l;
		this.startUpdates();
	}

	public void deactivate()
	{
		this.mapListener = null;
	}

	/**
	 * Registers with every provider the device has, so a provider switched on later gives fixes
	 * too. Reports a failed connection when none can be used now.
	 */
	private void requestUpdates()
	{
		if (this.listening || this.locationManager == null)
		{
			return;
		}
		boolean anyEnabled = false;
		for (final String provider : PROVIDERS)
		{
			try
			{
				if (this.locationManager.getAllProviders().contains(provider))
				{
					this.locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
					this.listening = true;
					anyEnabled |= this.locationManager.isProviderEnabled(provider);
				}
			}
			catch (final SecurityException e)
			{
				// Not allowed to use this provider.
			}
		}
		this.connected = anyEnabled;
		if (!anyEnabled && this.listener != null)
		{
			this.listener.locationManagerConnectionFailed();
		}
	}

	private void removeUpdates()
	{
		if (this.locationManager != null)
		{
			this.locationManager.removeUpdates(this);
		}
		this.listening = false;
	}

	/**
	 * Keeps the fix when there is none yet, when it is more accurate, or when the kept one is more
	 * than two minutes older. Returns whether it was kept.
	 */
	private boolean keepIfBetter(final Location location)
	{
		if (location == null)
		{
			return false;
		}
		if (this.currentLocation == null
				|| location.getAccuracy() <= this.currentLocation.getAccuracy()
				|| location.getTime() - this.currentLocation.getTime() > TWO_MINUTES_MS)
		{
			this.currentLocation = location;
			// The MGRS position and the one sent with requests follow the best fix.
			MGRSHelper.getInstance();
			MGRSHelper.updateLocation(location);
			return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.location.LocationListener#onLocationChanged(android.location.Location)
	 */
	@Override
	public void onLocationChanged(final Location location)
	{
		this.keepIfBetter(location);
		// Every fix is passed on; the listeners judge its accuracy themselves.
		if (this.listener != null)
		{
			this.listener.onLocationChanged(location);
		}
		if (this.mapListener != null)
		{
			this.mapListener.onLocationChanged(location);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.location.LocationListener#onStatusChanged(java.lang.String, int, android.os.Bundle)
	 */
	@Override
	public void onStatusChanged(final String provider, final int status, final Bundle extras)
	{
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.location.LocationListener#onProviderEnabled(java.lang.String)
	 */
	@Override
	public void onProviderEnabled(final String provider)
	{
		this.connected = this.listening;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.location.LocationListener#onProviderDisabled(java.lang.String)
	 */
	@Override
	public void onProviderDisabled(final String provider)
	{
		if (!this.listening || !this.connected || this.locationManager == null)
		{
			return;
		}
		for (final String p : PROVIDERS)
		{
			if (this.locationManager.isProviderEnabled(p))
			{
				return;
			}
		}
		// No provider is left to give fixes.
		this.connected = false;
		if (this.listener != null)
		{
			this.listener.locationManagerDisconnected();
		}
	}
}

/*
 * Supplies location data to subclass activities through a headless fragment that is looked up by
 * tag, or created with update requests turned on and added once. The public methods, including the
 * Google Maps LocationSource callbacks, forward to that fragment. Each call does nothing, or
 * returns null, while the fragment field is unset.
 */
package com.vellevan.collectlibrary;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;

import com.google.android.gms.maps.LocationSource;
import com.vellevan.collectlibrary.helpers.AppHelper;

/**
 * This base class is established in order to provide the basic needs for obtaining location data.
 */
public abstract class LocationAwareActivity extends ActionBarActivity implements LocationManagerListener, LocationSource
{
	/**
	 * A fragment that provides the location data for this activity.
	 */
	protected LocationAwareFragment locationManager;

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v7.app.ActionBarActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppHelper.applySharedTheme(this);
		// Runs on every creation, so the fragment reference is refreshed after the activity is
		// recreated.
		this.setupLocationManager();
	}

	@SuppressWarnings("deprecation")
	private void setupLocationManager()
	{
		final FragmentManager fragmentManager = this.getSupportFragmentManager();
		// The fragment manager keeps added fragments across recreation, so looking one up by tag
		// first stops a second copy from being added.
		Fragment fragment = fragmentManager.findFragmentByTag("com.vellevan.rdmscollect.TAG_LOCATION_AWARE_FRAGMENT");
		if (fragment == null)
		{
			fragment = new LocationAwareFragment();
			/*
			 * Instantiate arguments.
			 */
			final Bundle args = new Bundle();
			args.putBoolean("com.vellevan.rdmscollect.KEY_UPDATES_REQUESTED", true);
			// Arguments must be set before the fragment is added, so they go with it when it is
			// created.
			fragment.setArguments(args);
			final FragmentTransaction trans = fragmentManager.beginTransaction();
			// Added with a tag but no container view, so it has no UI, and the tag is the one the
			// lookup above searches for.
			trans.add(fragment, "com.vellevan.rdmscollect.TAG_LOCATION_AWARE_FRAGMENT");
			// commit only schedules the add, so the fragment may not be attached yet when it is
			// stored below.
			trans.commit();
		}
		this.locationManager = (LocationAwareFragment) fragment;

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.FragmentActivity#onDestroy()
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	public void startUpdates()
	{
		if (this.locationManager != null)
		{
			this.locationManager.startUpdates();
		}
	}

	public void stopUpdates()
	{
		if (this.locationManager != null)
		{
			this.locationManager.stopUpdates();
		}
	}

	public Location getLocation()
	{
		return this.locationManager != null ? this.locationManager.getLocation()
				: null;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.google.android.gms.maps.LocationSource#activate(com.google.android.gms.maps.LocationSource.OnLocationChangedListener)
	 */
	@Override
	public void activate(final OnLocationChangedListener onLocationChangedListener)
	{
		if (this.locationManager != null)
		{
			// Forwarding lets a map's location layer take its updates from the same fragment.
			this.locationManager.activate(onLocationChangedListener);
		}

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.google.android.gms.maps.LocationSource#deactivate()
	 */
	@Override
	public void deactivate()
	{
		if (this.locationManager != null)
		{
			this.locationManager.deactivate();
		}

	}
}

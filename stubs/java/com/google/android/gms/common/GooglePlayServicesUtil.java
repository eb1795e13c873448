// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil: the host has Play services, so the check answers SUCCESS.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Availability of Google Play services on the device.
 */
public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	/**
	 * The stand-in host always has an up-to-date, enabled Play services.
	 */
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/**
	 * A dialog that tells the user what is wrong with Play services for the given status, with one
	 * button that closes it. Null for SUCCESS.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		String message;
		switch (errorCode) {
			case ConnectionResult.SUCCESS:
				return null;
			case ConnectionResult.SERVICE_MISSING:
				message = "Google Play services is missing from this device.";
				break;
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
				message = "Google Play services must be updated.";
				break;
			case ConnectionResult.SERVICE_DISABLED:
				message = "Google Play services is disabled.";
				break;
			default:
				message = "Google Play services error " + errorCode + ".";
				break;
		}
		return new AlertDialog.Builder(activity)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}

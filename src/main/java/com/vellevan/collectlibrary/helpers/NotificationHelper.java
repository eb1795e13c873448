package com.vellevan.collectlibrary.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.vellevan.collectlibrary.CollectApp;
import com.vellevan.rdmscollect.objects.AlertItem;
import com.vellevan.rdmscollect.storage.AlertMobileDTOStorage;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Push notifications (Google Cloud Messaging) and the alerts they bring.
 */
public class NotificationHelper {

	/** Preference key of the GCM registration id; part of the default device name. */
	private static final String PROPERTY_REG_ID = "registration_id";

	/**
	 * True when Google Play services is available; otherwise shows the dialog that lets the user
	 * install or update it. Must be called on the UI thread.
	 */
	public static boolean checkPlayServices(Activity act) {
		return DeviceHelper.mapsAvailable(act);
	}

	/**
	 * Registers the app with GCM for the app's sender id and keeps the registration id in the
	 * default preferences. Blocks on the network, so never call it on the UI thread.
	 * @return the registration id, or "" when registration failed
	 */
	public static String initNotificationService() {
		String regId = "";
		Context ctx = CollectApp.getCollectContext();
		try {
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(ctx);
			regId = gcm.register(ctx.getString(AppHelper.gcmProjNum));

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PROPERTY_REG_ID, regId);
			editor.commit();
		} catch (Exception ex) {
			Log.e("NotificationHelper", "GCM registration failed: " + ex.getMessage());
			regId = "";
		}
		return regId;
	}

	/**
	 * Replaces the in-memory alerts with the current user's stored alerts, newest first.
	 */
	public static void loadAlerts() {
		UserDBHelper db = UserHelper.getCurrentUserDB();
		CopyOnWriteArrayList<AlertItem> stored = (db != null)
				? AlertMobileDTOStorage.getAlerts(db) : new CopyOnWriteArrayList<AlertItem>();
		synchronized (SingletonAlertHelper.reportLock) {
			SingletonAlertHelper.alerts = stored;
		}
	}
}

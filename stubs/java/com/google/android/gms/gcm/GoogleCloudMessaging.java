// Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging: registration gives a registration id, message types are read from the received intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Google Cloud Messaging for one application. The registration id of a sender is made once per
 * installation and kept, so registering again gives the same id.
 */
public class GoogleCloudMessaging {
	/** Type of a regular message sent by the application server. */
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String EXTRA_MESSAGE_TYPE = "message_type";
	private static final String PREFS_NAME = "com.google.android.gms.gcm";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * GCM for the application of the given context. No instance is cached, so none outlives the
	 * application it was made for.
	 */
	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/**
	 * Registers the application with the given senders and returns its registration id.
	 */
	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		StringBuilder key = new StringBuilder();
		for (String senderId : senderIds) {
			if (key.length() > 0) {
				key.append(',');
			}
			key.append(senderId);
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		synchronized (GoogleCloudMessaging.class) {
			String regId = prefs.getString(key.toString(), null);
			if (regId == null) {
				regId = "APA91b" + UUID.randomUUID().toString().replace("-", "");
				prefs.edit().putString(key.toString(), regId).commit();
			}
			return regId;
		}
	}

	/**
	 * The type of a message received through the GCM broadcast, or null for any other intent.
	 */
	public String getMessageType(Intent intent) {
		if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
			return null;
		}
		String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}

package com.vellevan.collectlibrary.controls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * Watches the device's connectivity and tells the registered Handlers about every change. Each
 * Handler gets an empty message with the code it was registered with; it reads the new state
 * itself.
 */
public class NetworkConnectivityListener {
	private Context mContext;
	private final Map<Handler, Integer> mHandlers = new HashMap<Handler, Integer>();
	private boolean mListening;
	private final ConnectivityBroadcastReceiver mReceiver = new ConnectivityBroadcastReceiver();

	private class ConnectivityBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts that arrive after stopListening are dropped.
			if (!mListening || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				return;
			}
			synchronized (mHandlers) {
				for (Map.Entry<Handler, Integer> entry : mHandlers.entrySet()) {
					entry.getKey().sendEmptyMessage(entry.getValue());
				}
			}
		}
	}

	public NetworkConnectivityListener() {
	}

	/**
	 * Registers for connectivity broadcasts on the given context. A second call while listening
	 * does nothing.
	 */
	public synchronized void startListening(Context context) {
		if (!mListening) {
			mContext = context;
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			mListening = true;
			context.registerReceiver(mReceiver, filter);
		}
	}

	/**
	 * Unregisters from connectivity broadcasts. The registered Handlers are kept.
	 */
	public synchronized void stopListening() {
		if (mListening) {
			mListening = false;
			mContext.unregisterReceiver(mReceiver);
			mContext = null;
		}
	}

	/**
	 * The target receives message code what on every connectivity change.
	 */
	public void registerHandler(Handler target, int what) {
		synchronized (mHandlers) {
			mHandlers.put(target, what);
		}
	}

	public void unregisterHandler(Handler target) {
		synchronized (mHandlers) {
			mHandlers.remove(target);
		}
	}
}

/*
 * Polls for notifications on a fixed-rate timer, calling WebServiceHelper.getNotification at once
 * and then every interval seconds. onStartCommand and RateReceiver both apply a new rate the same
 * way: cancel the timer, create a new one, then call dorepeat. interval, timer and cancelled are
 * shared across these paths. onDestroy stops polling and releases LOCK.
 */
package com.vellevan.collectlibrary.helpers;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

/*
 * MessageService - Service which polls for notifications.
 *		A timer controls the frequency of polling; the rate can be changed
 *		through the RateReceiver broadcast.
 */

public class MessageService extends Service {
	public static final Integer DEFAULT_INTERVAL = 60;
	private Integer interval;
	private Timer timer = new Timer();
	private boolean cancelled = false;
	private RateReceiver receiver;
	public static final String RATE = "rate";
	/**
	 * Starts with no permits, so a thread calling acquire blocks until onDestroy releases one.
	 */
	public static final Semaphore LOCK = new Semaphore(0);
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		IntentFilter intentFilter = new IntentFilter(RateReceiver.ACTION);
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new RateReceiver();
		registerReceiver(receiver, intentFilter);

		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				String rate = extras.getString(RATE);
				if (rate != null) {
					interval = Integer.parseInt(rate);
				}
			}
		}
		// A cancelled Timer accepts no new tasks, so a fresh one must replace it before
		// rescheduling.
		timer.cancel();
		timer = new Timer();
		dorepeat();
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		cancelled = true;
		timer.cancel();
		timer.purge();
		timer = null;
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		LOCK.release();
	}
	
	/**
	 * Falls back to 60 seconds when no rate was set. A rate of 30 gives a period of 30000 ms, with
	 * the first poll at delay 0. Each tick starts its own thread, so a slow call does not hold up
	 * the timer thread.
	 */
	private void dorepeat() {
		if (timer != null) {
			if (interval == null) {
				interval = DEFAULT_INTERVAL;
			}
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					if (!cancelled) {
						new Thread(new Runnable(){

							@Override
							public void run() {
								WebServiceHelper.getNotification();
								
							}}).start();
					}
				}
			}, 0, interval * 1000);
		}
	}

	public class RateReceiver extends BroadcastReceiver {
		public static final String ACTION = "com.vellevan.rdmscollect.intent.action.RATE_RECEIVER";
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra(RATE)) {
				int rate;
				try {
					rate = Integer.parseInt(intent.getStringExtra(RATE));
				} catch (NumberFormatException e) {
					return;
				}
				// Rejects zero or negative rates, and keeps interval * 1000 inside int range for
				// the millisecond period.
				if (rate <= 0 || rate > Integer.MAX_VALUE / 1000) {
					return;
				}
				timer.cancel();
				
				if (!cancelled) {
					interval = rate;
					timer = new Timer();
					dorepeat();
				}
			}
		}
	}
	
}

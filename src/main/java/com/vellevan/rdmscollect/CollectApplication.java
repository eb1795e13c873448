/*
 * Application subclass that, on startup, stores the application context and resources in static
 * fields, registers itself with the collect library, and loads the app configuration from raw,
 * string and drawable resources. It also attaches Google Analytics tracking and exception parsing.
 */
package com.vellevan.rdmscollect;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.vellevan.collectlibrary.CollectApp;
import com.vellevan.collectlibrary.helpers.AppHelper;

public class CollectApplication extends Application {
	private static Context appContext =  null;
	private static Resources appResources = null;

    
	/**
	 * Returns null until onCreate has run, and the same holds for getCollectResources.
	 */
	public static Context getCollectContext() {
		return appContext;
	}

	
	public static Resources getCollectResources() {
		return appResources; 
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		appResources = getResources();

		// The static fields are set before the library calls, so code they reach can already use
		// the static getters.
		CollectApp.setCollectApp(this);	
		AppHelper.initAppConfig(true, R.raw.city_suite_config, -1, R.string.gcm_project_number, R.drawable.class, R.string.class);
		
		
	    EasyTracker.getInstance().setContext(this);
	    
	    // Support for Google Analytics Exception logging.
		Thread.UncaughtExceptionHandler myHandler = Thread.getDefaultUncaughtExceptionHandler();
		// The custom parser is set only when the default uncaught-exception handler is already an
		// ExceptionReporter; otherwise the handler is left unchanged.
		if (myHandler instanceof ExceptionReporter) {
			ExceptionReporter myReporter = (ExceptionReporter)myHandler;
			myReporter.setExceptionParser(new AnalyticsExceptionParser());
		}
	}
}

/*
 * Holds process-wide static state: the application context and resources set by setCollectApp, and
 * a visibility flag flipped by activities in onResume and onPause. It also provides
 * thread-inspection helpers for logging. The getters return null until setCollectApp has run, and
 * CameraActivity's error dialog depends on getCollectResources.
 */
package com.vellevan.collectlibrary;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.util.Log;

import com.vellevan.collectlibrary.helpers.ToastMaster;

public class CollectApp {
    private static Context appContext = null;
    private static Resources appResources = null;
    private static boolean activityVisible = false;

    public static Context getCollectContext() {
        return appContext;
    }

    public static Resources getCollectResources() {
        return appResources;
    }

    public static void setCollectApp(Application app) {
        appContext = app.getApplicationContext();
        appResources = appContext.getResources();
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    /**
     * Besides clearing the flag, this cancels all toasts through ToastMaster.cancelAll.
     */
    public static void activityPaused() {
        activityVisible = false;
        ToastMaster.cancelAll();
    }

    /**
     * Logs the calling class and method with the current thread's name and state; nothing is
     * logged if either name is null.
     */
    public static void debugThread(String className, String methodName) {
        if (className != null && methodName != null) {
            Thread currentThread = Thread.currentThread();
            String threadName = currentThread.getName();
            Thread.State state = currentThread.getState();
            String stateString = state.toString();
            String msg = className + "." + methodName + " Thread: " + threadName + " State: " + stateString;
            Log.d("MARLO", msg);
        }
    }

    /**
     * True only when called on the thread that owns the main looper.
     */
    public static boolean isUIThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}

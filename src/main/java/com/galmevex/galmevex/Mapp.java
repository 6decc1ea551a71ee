package com.galmevex.galmevex;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application: keeps its context for the classes that have none at hand, and the shared
 * analytics tracker.
 */
public class Mapp extends Application {

    private static Context staticAppContext;
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        staticAppContext = getApplicationContext();
    }

    public static Context getStaticAppContext() {
        return staticAppContext;
    }

    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
        }
        return mTracker;
    }
}

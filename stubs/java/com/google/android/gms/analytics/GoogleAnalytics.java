// Stand-in for Google Analytics (no Play services or analytics account here): it only logs what it is given.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public void reportActivityStart(Activity activity) {
        Log.i("GoogleAnalytics", "activity start: " + activity.getClass().getName());
    }

    public void reportActivityStop(Activity activity) {
        Log.i("GoogleAnalytics", "activity stop: " + activity.getClass().getName());
    }

    /**
     * The resource id is only logged, while the real tracker takes its settings from that XML
     * resource.
     */
    public Tracker newTracker(int configResId) {
        Log.i("GoogleAnalytics", "new tracker, config " + configResId);
        return new Tracker();
    }
}

// Stand-in for the Google Analytics tracker (no Play services or analytics account here): it only logs what it is given.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    public void setScreenName(String screenName) {
        Log.i("GoogleAnalytics", "screen name: " + screenName);
    }

    /**
     * This only logs the hit, while the real tracker queues it for dispatch to Google Analytics.
     */
    public void send(Map<String, String> hit) {
        Log.i("GoogleAnalytics", "send: " + hit);
    }

    public void enableExceptionReporting(boolean enabled) {
        Log.i("GoogleAnalytics", "exception reporting: " + enabled);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        Log.i("GoogleAnalytics", "advertising id collection: " + enabled);
    }

    public void enableAutoActivityTracking(boolean enabled) {
        Log.i("GoogleAnalytics", "auto activity tracking: " + enabled);
    }
}

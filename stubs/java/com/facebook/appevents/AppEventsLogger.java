// Stand-in for Facebook app events (no Facebook app or SDK here): it only logs what it is given.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {
    public static void activateApp(Context context, String applicationId) {
        Log.i("AppEventsLogger", "activate app " + applicationId);
    }

    public static AppEventsLogger newLogger(Context context, String applicationId) {
        return new AppEventsLogger();
    }

    /**
     * This only logs, while the real logger queues the event and sends it to Facebook.
     */
    public void logEvent(String eventName, Bundle parameters) {
        Log.i("AppEventsLogger", eventName + ": " + parameters);
    }
}

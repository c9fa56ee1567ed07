// Stand-in for Pushwoosh (push service, no account or SDK here): it only logs the registration request.
package com.pushwoosh;

import android.util.Log;

public class Pushwoosh {
    private static Pushwoosh instance;

    public static synchronized Pushwoosh getInstance() {
        if (instance == null) instance = new Pushwoosh();
        return instance;
    }

    /**
     * This only logs, and no device is registered.
     */
    public void registerForPushNotifications() {
        Log.i("Pushwoosh", "register for push notifications");
    }
}

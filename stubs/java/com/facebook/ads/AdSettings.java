// Stand-in for Facebook Audience Network's settings (ad service, no account or SDK here): it only logs the test devices.
package com.facebook.ads;

import android.util.Log;

public class AdSettings {
    /**
     * This only logs, so no test ads follow.
     */
    public static void addTestDevice(String deviceIdHash) {
        Log.i("AdSettings", "test device " + deviceIdHash);
    }
}

// Stand-in for the Facebook SDK (no Facebook app or SDK here): it only logs and remembers that it was initialized.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {
    private static boolean initialized;

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * This only sets the flag, while the real SDK also starts its setup here.
     */
    public static synchronized void sdkInitialize(Context context) {
        initialized = true;
        Log.i("FacebookSdk", "initialized");
    }
}

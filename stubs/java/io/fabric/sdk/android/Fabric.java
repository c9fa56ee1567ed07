// Stand-in for Fabric (crash reporting service, no account or SDK here): it only logs the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    /**
     * This only logs the kits, and none is started.
     */
    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "kit: " + kit.getClass().getName());
        }
    }
}

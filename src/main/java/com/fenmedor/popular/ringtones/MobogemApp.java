package com.fenmedor.popular.ringtones;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.multidex.MultiDexApplication;

import io.fabric.sdk.android.Fabric;

import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.fenmedor.popular.ringtones.storage.FontProvider;

/**
 * Application object. At process start it sets up crash reporting, the font provider and Facebook
 * app events, and tells the lists waiting for the network when it is back.
 */
public class MobogemApp extends MultiDexApplication {
    private Tracker tracker;

    private FontProvider fontProvider;

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        fontProvider = new FontProvider(getApplicationContext());

        AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));

        // Lists whose load failed wait for "internet_status" with the command "CONNECT"
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                    sendBroadcast(new Intent("internet_status").putExtra("command", "CONNECT"));
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Created lazily on first use. Synchronized so that concurrent callers share a single tracker.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.google_analystics);
            tracker.enableExceptionReporting(true);
            tracker.enableAutoActivityTracking(true);
            tracker.enableAdvertisingIdCollection(true);
        }

        return tracker;
    }

    public FontProvider getFontProvider() {
        return fontProvider;
    }
}

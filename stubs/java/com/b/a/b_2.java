// Stand-in for a rate-this-app prompt library (known here only by its scrambled name, no registry serves it), written from its callers.
package com.b.a;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class b_2 {
    /** When to ask: days since the first launch and launches counted, both to be reached. */
    public static class b_3 {
        final int days, launches;

        public b_3(int days, int launches) {
            this.days = days;
            this.launches = launches;
        }
    }

    private static final String PREFS = "rate_prompt", FIRST = "first_launch", COUNT = "launches", NEVER = "never";
    private static b_3 config;

    public static void a(b_3 c) {
        config = c;
    }

    /** Counts a launch; the first one also keeps its time. */
    public static void a(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit().putInt(COUNT, prefs.getInt(COUNT, 0) + 1);
        if (!prefs.contains(FIRST)) editor.putLong(FIRST, System.currentTimeMillis());
        editor.apply();
    }

    public static void b(final Activity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (config == null || prefs.getBoolean(NEVER, false) || prefs.getInt(COUNT, 0) < config.launches
                || System.currentTimeMillis() - prefs.getLong(FIRST, System.currentTimeMillis()) < config.days * 86400000L) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, please take a moment to rate it. Thanks for your support!")
                .setCancelable(false)
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(NEVER, true).apply();
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().remove(COUNT).remove(FIRST).apply();
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(NEVER, true).apply();
                    }
                })
                .show();
    }
}

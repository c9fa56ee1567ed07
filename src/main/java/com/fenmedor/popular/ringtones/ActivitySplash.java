/*
 * Splash screen that picks the first real screen after launch. It fetches a deferred app link and
 * falls back to the VIEW intent's data. handleDeepLink turns a known link into a ringtone detail,
 * a search or campaign screen, or a tab choice for the main list. When no link opened a screen
 * itself, a launch interstitial is loaded, and scheduleLaunch moves on to the main list when the
 * ad is dismissed or fails, or after 10 seconds with no ad response. The callbacks coordinate
 * through adDone, launchDelay, tabPosition and deepLinkOpened, and all delayed work is posted
 * through one Handler.
 */
package com.fenmedor.popular.ringtones;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;

import com.facebook.ads.AdSettings;
import com.facebook.applinks.AppLinkData;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.fenmedor.popular.ringtones.activity.ActivityRingtoneView;
import com.fenmedor.popular.ringtones.activity.ActivityRingtones;
import com.fenmedor.popular.ringtones.activity.ActivityRingtonesSearch;
import com.fenmedor.popular.ringtones.classes.str_ringtone;
import com.fenmedor.popular.ringtones.storage.ApiClient;

import java.net.URLDecoder;

public class ActivitySplash extends AppCompatActivity {

    /**
     * Created in onCreate, loaded only when no deep link opened a screen, and destroyed in
     * onDestroy.
     */
    private MoPubInterstitial interstitial;
    /**
     * Becomes true as soon as the interstitial either loads or fails, so the 10-second timeout
     * knows the ad has answered.
     */
    private boolean adDone;
    private Handler handler = new Handler();

    /**
     * Set when a link starts its own screen; the app-link callback then neither loads the ad nor
     * schedules the normal launch.
     */
    private boolean deepLinkOpened = false;

    private String intentAction;
    private String intentData;

    /**
     * -1 means the main list gets no tab extra; handleDeepLink sets 0 to 3 for the category,
     * featured, popular and recent links.
     */
    private int tabPosition = -1;


    /**
     * Delay in milliseconds used by scheduleLaunch; the ad failure, ad dismissal and timeout paths
     * set it to 0 before calling it, so 100 applies only on the other path.
     */
    private int launchDelay = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Kept in fields so the app-link callback can fall back to the launch intent's data later.
        intentAction = getIntent().getAction();
        intentData = getIntent().getDataString();

        com.b.a.b_2.a(new com.b.a.b_2.b_3(3, 4));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        AdSettings.addTestDevice("40f3784217f7117186be802988314546");
        AdSettings.addTestDevice("0E1E3E71229CF3F1D2FD2EFB40AF596E");
        AdSettings.addTestDevice("DA2325D05CB3FFBC3D9DF29E4396C101");

        adDone = false;

        // Created here but not loaded until the app-link callback has ruled out a deep link.
        interstitial = new MoPubInterstitial(this, getString(R.string.mopub_interstitial_launch));
        interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
            @Override
            public void onInterstitialLoaded(MoPubInterstitial mpi) {
                // Marking the ad done stops the timeout from leaving while the ad is on screen;
                // the launch then waits for onInterstitialDismissed.
                adDone = true;
                mpi.show();
            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial mpi, MoPubErrorCode mpec) {
                // A failed ad also counts as answered, and the app moves on at once with no delay.
                adDone = true;
                launchDelay = 0;
                scheduleLaunch();
            }

            @Override
            public void onInterstitialShown(MoPubInterstitial mpi) {
            }

            @Override
            public void onInterstitialClicked(MoPubInterstitial mpi) {
                Bundle bundle = new Bundle();
                // The click is logged to Firebase as "InterstitialClick", tagged with this
                // activity's class name.
                bundle.putString("Activity", ActivitySplash.class.getName());
                FirebaseAnalytics.getInstance(ActivitySplash.this.getApplicationContext()).logEvent("InterstitialClick", bundle);
            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial mpi) {
                // Once the user closes the ad, the main list opens right away.
                launchDelay = 0;
                scheduleLaunch();
            }
        });


        // Everything after launch waits on this callback: it handles any link and then either
        // loads the ad or launches directly.
        AppLinkData.fetchDeferredAppLinkData(this,
                new AppLinkData.CompletionHandler() {
                    @Override
                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                        // A deferred Facebook link wins; the intent's VIEW data is used only when
                        // there is no deferred link.
                        if (appLinkData != null) {
                            String url = String.valueOf(appLinkData.getTargetUri());
                            handleDeepLink(url);
                        } else {
                            Log.i("Facebook deep link", "null");

                            if (Intent.ACTION_VIEW.equals(intentAction) && intentData != null) {
                                handleDeepLink(intentData);
                            }
                        }

                        // If a link already opened its own screen, loading the ad or launching
                        // again would stack a second main screen.
                        if (!deepLinkOpened) {
                            if (interstitial == null) {
                                scheduleLaunch();
                            } else {
                                interstitial.load();
                            }
                        }
                    }
                }
        );

        // Continue to the main screen if the ad has not responded within 10 seconds
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This fires only when the ad never answered; if it loaded and is showing, adDone
                // is true and nothing happens here.
                if (!adDone) {
                    launchDelay = 0;
                    scheduleLaunch();
                }
            }
        }, 10 * 1000);

        onNewIntent(getIntent());

        prefetchData();
    }

    /**
     * May be called more than once, for example when the ad fails at 3 s and the timeout also
     * fires at 10 s. The isFinishing check makes only the first run start the main list, because
     * that run calls finish().
     */
    private void scheduleLaunch() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    // The tab extra is sent only when a category, featured, popular or recent link
                    // chose a tab.
                    if (tabPosition != -1) {
                        startActivity(new Intent(getApplicationContext(), ActivityRingtones.class).putExtra("tab_posotion", tabPosition));
                    } else {
                        startActivity(new Intent(getApplicationContext(), ActivityRingtones.class));
                    }

                    finish();
                }
            }
        }, launchDelay);
    }

    @Override
    protected void onStart() {

        // Screen tracking runs only when the analytics flag resource is true; the tracker comes
        // lazily from the application object.
        if (getResources().getBoolean(R.bool.analytics)) {
            GoogleAnalytics.getInstance(this.getBaseContext()).reportActivityStart(this);
            Tracker tracker = ((MobogemApp) this.getApplication()).getTracker();
            tracker.setScreenName(this.getClass().getName());
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        com.b.a.b_2.a(this);

        super.onStart();
    }

    @Override
    protected void onStop() {
        if (getResources().getBoolean(R.bool.analytics)) {
            GoogleAnalytics.getInstance(this.getBaseContext()).reportActivityStop(this);
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The interstitial is released when the splash goes away, whether or not it was ever
        // loaded.
        interstitial.destroy();
    }


    /**
     * Fetches one ringtone by id off the main thread, then opens the main list, with the ringtone
     * detail on top of it if the fetch succeeded.
     */
    private void loadRingtoneAndOpen(final long ringtoneId) {
        class RingtoneLoadTask extends AsyncTask<Void, Void, str_ringtone> {

            @Override
            protected str_ringtone doInBackground(Void... voids) {
                return loadInBackground(voids);
            }

            @Override
            protected void onPostExecute(str_ringtone ringtone) {
                openResult(ringtone);
            }

            /**
             * Any exception from the API call is printed and yields null, so a failed fetch still
             * ends on the main list.
             */
            protected str_ringtone loadInBackground(Void... voids) {
                str_ringtone response = null;
                try {
                    ApiClient apiClient = new ApiClient();
                    response = apiClient.fetchRingtone(ringtoneId);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return response;
            }


            protected void openResult(str_ringtone ringtone) {
                super.onPostExecute(ringtone);
                // If the splash already finished (for example, the 10-second timeout launched the
                // main list first), the result is dropped.
                if (!isFinishing()) {

                    // The main list starts before the detail screen, so the detail opens on top of
                    // it.
                    startActivity(new Intent(getApplicationContext(), ActivityRingtones.class));
                    finish();

                    if (ringtone != null) {
                        startActivity(new Intent(getApplicationContext(), ActivityRingtoneView.class).putExtra("str_ringtone", ringtone));
                    }
                }
            }
        }
        // Run on the thread pool so it does not queue behind other AsyncTasks on the default
        // serial executor.
        new RingtoneLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches the message from the API on a separate thread while the splash runs; the result is
     * not waited for, and errors are only printed.
     */
    private void prefetchData() {
        Thread t = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    ApiClient apiClient = new ApiClient();
                    apiClient.fetchMessage(getApplicationContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
    }

    private void handleDeepLink(String url) {
        Log.i("deep link", "url: " + url);

        String dataString = url.replace("fenmedor-popular-ringtones://", "")
                .replace("fenmedor-popular-ringtones:", "");

        if (dataString.contains("?target_url")) {
            dataString = dataString.substring(0, dataString.indexOf("?target_url"));
        }

        Log.i("deep link", "dataString: " + dataString);


        if (dataString.indexOf("ringtone-") == 0) {
            try {
                // For "ringtone-abc", parsing throws, the exception is printed, and the code falls
                // through to the other prefix checks; none of them match, so the normal launch
                // continues.
                dataString = dataString.substring("ringtone-".length());
                long id = Long.parseLong(dataString);

                Log.i("id", "" + id);

                // Set before the async load so the app-link callback skips the ad and the normal
                // launch.
                deepLinkOpened = true;

                loadRingtoneAndOpen(id);

                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // These tab checks only store a position; the ad-then-launch flow later passes it to the
        // main list.
        if (dataString.indexOf("ringtones-categories") == 0) {
            tabPosition = 0;
        }

        if (dataString.indexOf("ringtones-featured") == 0) {
            tabPosition = 1;
        }

        if (dataString.indexOf("ringtones-popular") == 0) {
            tabPosition = 2;
        }

        if (dataString.indexOf("ringtones-recent") == 0) {
            tabPosition = 3;
        }

        // The main list is started first, and the search screen opens over it with the decoded
        // query.
        if (dataString.indexOf("search-") == 0) {
            deepLinkOpened = true;

            startActivity(new Intent(getApplicationContext(), ActivityRingtones.class));

            try {
                // URL decoding turns "search-hello%20world" into the query "hello world".
                String query = URLDecoder.decode(dataString.substring("search-".length()), "utf-8");

                Intent intent = new Intent(getApplicationContext(), ActivityRingtonesSearch.class);
                intent.putExtra("search", query);

                // The search screen runs in a new task without an open animation, and CLEAR_TOP
                // removes any copy above an existing one.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
                // The main screen is already started, so the splash closes here too.
                finish();
            }
        } else if (dataString.indexOf("campaign-") == 0) {
            deepLinkOpened = true;

            startActivity(new Intent(getApplicationContext(), ActivityRingtones.class));

            try {
                String campaign = URLDecoder.decode(dataString.substring("campaign-".length()), "utf-8");

                Intent intent = new Intent(getApplicationContext(), ActivityRingtonesSearch.class);
                intent.putExtra("campaign", campaign);

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                finish();
            } catch (Exception e) {
                e.printStackTrace();
                // The main screen is already started, so the splash closes here too.
                finish();
            }
        }
    }
}

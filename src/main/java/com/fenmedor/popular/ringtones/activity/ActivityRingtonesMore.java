/*
 * Shows a paged list of ringtones for either a user name or an artist named in the starting
 * intent. Pages of twenty are fetched on a background task and appended to one list that the
 * adapter displays. A scroll listener asks for the next page when scrolling stops near the end.
 * The loading flag keeps a single fetch running and blocks further pages after a short one. After
 * a failed fetch, a receiver on "internet_status" retries when a "CONNECT" command arrives. A
 * banner ad is shown unless saved settings mark the user as premium or in a running trial.
 */
package com.fenmedor.popular.ringtones.activity;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.mopub.nativeads.MoPubAdAdapter;
import com.fenmedor.popular.ringtones.MobogemApp;
import com.fenmedor.popular.ringtones.R;
import com.fenmedor.popular.ringtones.adapter.RingtoneAdapter;
import com.fenmedor.popular.ringtones.classes.str_ringtone;
import com.fenmedor.popular.ringtones.classes.str_ringtones;
import com.fenmedor.popular.ringtones.storage.ApiClient;
import com.fenmedor.popular.ringtones.storage.BitmapUtils;
import com.fenmedor.popular.ringtones.ui.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class ActivityRingtonesMore extends AppCompatActivity {
    /**
     * Exactly one of userName and artist is non-null once onCreate has passed its check, and both
     * are handed unchanged to fetchMoreRingtones.
     */
    private String userName;
    private String artist;
    /**
     * One list is shared by the background fetch, which appends to it, and the adapter, which is
     * given it again after each fetch finishes.
     */
    private List<str_ringtone> ringtones;
    private RingtoneAdapter adapter;
    private RecyclerView ringtonesList;
    /**
     * Index of the next page to request, advanced by pageSize after every fetch that does not
     * throw.
     */
    private int offset = 0;
    private int pageSize = 20;
    /**
     * True while a fetch runs, and also after a failure or the last page, so that scrolling starts
     * no new fetch in those states.
     */
    private boolean loading;
    /**
     * Distance from the end of the list that still triggers the next page when scrolling stops.
     */
    private int loadThreshold = 10;
    /**
     * Non-null only while registered, which happens after a failed fetch and lasts until a later
     * fetch ends or the activity is destroyed.
     */
    private MoreConnectionReceiver connectionReceiver;
    private MoPubView adView;
    private MoPubAdAdapter adAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringtone_search);

        ActivityRingtones.dataHelper = BitmapUtils.getDatabase(getApplicationContext(), ActivityRingtones.dataHelper);

        userName = getIntent().getStringExtra("user_name");
        artist = getIntent().getStringExtra("artist");
        // Exactly one extra must be given. The return skips all setup, so adapter and adView stay
        // null, and onDestroy has to allow for that.
        if ((userName == null && artist == null) || (userName != null && artist != null)) {
            finish();
            return;
        }

        // The title is whichever of the two extras was supplied.
        setTitle(userName == null ? artist : userName);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ringtonesList = (RecyclerView) findViewById(R.id.RINGTONES_LIST);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        ringtonesList.setLayoutManager(layoutManager);
        ringtonesList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Example: with 40 items, first visible 25 and 6 on screen, 25 + 6 = 31 reaches 40
                // - 10 = 30, so the next page is requested.
                int firstVisible = layoutManager.findFirstVisibleItemPosition();
                int visibleCount = recyclerView.getChildCount();
                int totalCount = adapter.getItemCount();
                if (newState == RecyclerView.SCROLL_STATE_IDLE && firstVisible + visibleCount >= totalCount - loadThreshold && !loading) {
                    // The flag is set before the call, and onPreExecute sets it again, so a second
                    // idle event cannot start an overlapping fetch.
                    loading = true;
                    loadRingtones();
                }
            }
        });
        ringtones = new ArrayList<>();
        // Tapping a row opens ActivityRingtoneView with the ringtone as an extra. Delete does
        // nothing in this list.
        adapter = new RingtoneAdapter(this, ringtones) {
            @Override
            public void onRingtoneClick(str_ringtone ringtone) {
                Intent intent = new Intent(getApplicationContext(), ActivityRingtoneView.class).putExtra("str_ringtone", ringtone);
                startActivity(intent);
            }

            @Override
            public void onRingtoneDelete(str_ringtone ringtone) {}
        };
        ringtonesList.setAdapter(adapter);
        ringtonesList.addItemDecoration(new DividerItemDecoration(this));
        // The first page is requested at offset 0 as soon as the list is ready.
        loadRingtones();

        // adView is still null here, so the check only decides whether the banner is set up at
        // all.
        if (!shouldHideAds()) {
            adView = (MoPubView) findViewById(R.id.adview);
            adView.setAdUnitId(getString(R.string.mopub_banner));
            adView.setBannerAdListener(new MoPubView.BannerAdListener() {
                @Override
                public void onBannerLoaded(MoPubView banner) {
                }

                @Override
                public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                }

                @Override
                public void onBannerClicked(MoPubView banner) {
                    Bundle params = new Bundle();
                    params.putString("Activity", ActivityRingtonesMore.class.getName());
                    // A banner tap is logged to Firebase with this class name, so clicks can be
                    // told apart by screen.
                    FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("RingtoneBannerClick", params);
                }

                @Override
                public void onBannerExpanded(MoPubView banner) {
                }

                @Override
                public void onBannerCollapsed(MoPubView banner) {
                }
            });
            adView.loadAd();
        }
    }

    @Override
    protected void onResume() {
        // The result is ignored: this call only destroys a banner that is already showing once the
        // user has become premium or started a trial. No banner is created again if that status
        // ends.
        shouldHideAds();
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Analytics are reported only when the boolean resource enables them, and onStop checks
        // the same flag before reporting the stop.
        if (getResources().getBoolean(R.bool.analytics)) {
            GoogleAnalytics.getInstance(getBaseContext()).reportActivityStart(this);
            MobogemApp app = (MobogemApp) getApplication();
            Tracker t = app.getTracker();
            t.setScreenName(getClass().getName());
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (getResources().getBoolean(R.bool.analytics))
            GoogleAnalytics.getInstance(getBaseContext()).reportActivityStop(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The adapter is not created when onCreate finished early
        if (adapter != null) {
            adapter.destroyAds();
        }
        // The receiver may still be registered after a failed fetch. It is removed here so it does
        // not outlive the activity.
        unregisterConnectionReceiver();
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        if (adAdapter != null) {
            adAdapter.destroy();
            adAdapter = null;
        }
        super.onDestroy();
    }

    private boolean shouldHideAds() {
        SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        boolean isPremium = prefs.getBoolean("ad_premium", false);
        // trial_expired holds the trial end in epoch seconds. The default of 0 is never later than
        // the current time, so no trial is assumed.
        long expiredTrial = prefs.getLong("trial_expired", 0);
        long currentTimeInSec = System.currentTimeMillis() / 1000;
        // Example: an end of 1000 seconds with a current time of 900 means a trial is active and
        // ads are hidden.
        boolean isTrial = expiredTrial > currentTimeInSec;
        Log.i("isHideAd", "isPremium = " + isPremium + " isTrial = " + isTrial);
        if (isPremium || isTrial) {
            if (adView != null) {
                adView.destroy();
                adView = null;
            }
            return true;
        }

        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submitted query opens the search screen with it. CLEAR_TOP reuses a search
                // screen that is already in the task instead of stacking another.
                Intent intent = new Intent(getApplicationContext(), ActivityRingtonesSearch.class);
                intent.putExtra("search", query);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home closes this screen, and the item is still passed to super.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadRingtones() {
        AsyncTask<Void, Integer, Integer> loadTask = new AsyncTask<Void, Integer, Integer>() {
            @Override
            protected void onPreExecute() {
                // Shows the loading row and hides any earlier error row before the fetch begins.
                adapter.setShowLoadingAndError(true, false);
                loading = true;
                super.onPreExecute();
            }

            // Result: 0 = a full page was loaded, 1 = loading failed, 2 = last page reached
            @Override
            protected Integer doInBackground(Void... params) {
                Integer returnValue = 0;

                try {
                    ApiClient apiClient = new ApiClient();
                    str_ringtones strRingtones = apiClient.fetchMoreRingtones(userName, artist, offset, pageSize, getApplicationContext());
                    // Items are appended on the worker thread but reach the view only when
                    // onPostExecute calls setRingtones.
                    ringtones.addAll(strRingtones.getRingtonesList());
                    // The offset moves forward even for a short page, which is harmless because a
                    // short page ends paging.
                    offset += pageSize;
                    // Example: 20 items returns 0, so more pages may follow; 7 or 0 items returns
                    // 2, the last page.
                    if (strRingtones.getRingtonesList().size() == pageSize) {
                        returnValue = 0;
                    } else {
                        returnValue = 2;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception, including a null response, counts as a failure, and offset
                    // stays where it was, so a retry asks for the same page.
                    returnValue = 1;
                }
                return returnValue;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                // Results that arrive while the activity is finishing or destroyed (as on rotation)
                // are dropped, so no view or receiver is touched.
                if (isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed())) {
                    return;
                }

                switch (result) {
                    case 0:
                        // Only a full page clears loading, which lets scrolling fetch more. Any
                        // receiver left from an earlier failure is removed.
                        adapter.setRingtones(ringtones);
                        loading = false;
                        unregisterConnectionReceiver();
                        break;
                    case 1:
                        // loading stays true, so scrolling cannot retry. Only the connection
                        // receiver can start the next attempt.
                        adapter.setShowLoadingAndError(false, true);
                        // The null check keeps repeated failures from registering a second
                        // receiver.
                        if (connectionReceiver == null) {
                            IntentFilter filter = new IntentFilter("internet_status");
                            connectionReceiver = new MoreConnectionReceiver();
                            registerReceiver(connectionReceiver, filter);
                        }
                        break;
                    case 2:
                        // loading stays true, so no further page is ever requested. Both the
                        // loading row and the error row are hidden.
                        adapter.setRingtones(ringtones);
                        adapter.setShowLoadingAndError(false, false);
                        unregisterConnectionReceiver();
                        break;
                }
            }
        };
        // Using the thread pool keeps this fetch from queueing behind other AsyncTasks on the
        // default serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void unregisterConnectionReceiver() {
        // The catch swallows the exception that unregisterReceiver throws for a receiver that is
        // not registered.
        try {
            if (connectionReceiver != null) {
                unregisterReceiver(connectionReceiver);
                connectionReceiver = null;
            }
        } catch (Exception ignored) {
        }
    }

    public class MoreConnectionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A missing "command" extra throws here and is caught, so that broadcast is
                // ignored. The receiver is removed before the retry and registered again only if
                // the retry fails, so a second broadcast starts no second load.
                if (intent.getStringExtra("command").equals("CONNECT")) {
                    unregisterConnectionReceiver();
                    loadRingtones();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

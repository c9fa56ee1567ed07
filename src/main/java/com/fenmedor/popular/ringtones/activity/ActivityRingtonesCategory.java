/*
 * Lists the ringtones of one category, passed as a serializable "str_category" extra, in three
 * tabs sorted by downloads, rating and date, with a search box and an optional banner. Without the
 * extra the activity finishes right away. The banner is loaded only when isAdHidden finds neither
 * a premium flag nor an unexpired trial in the "settings" preferences. onResume checks again and
 * destroys the banner once either becomes true.
 */
package com.fenmedor.popular.ringtones.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mopub.mobileads.MoPubView;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.fenmedor.popular.ringtones.MobogemApp;
import com.fenmedor.popular.ringtones.R;
import com.fenmedor.popular.ringtones.storage.BitmapUtils;
import com.fenmedor.popular.ringtones.classes.str_category;
import com.fenmedor.popular.ringtones.classes.str_pager;
import com.fenmedor.popular.ringtones.adapter.CategoryPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ActivityRingtonesCategory extends AppCompatActivity {

    private MoPubView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ringtone_category);

        // Sets up the static handle held by ActivityRingtones, so this screen does not depend on
        // that activity having run onCreate first.
        ActivityRingtones.dataHelper = BitmapUtils.getDatabase(getApplicationContext(), ActivityRingtones.dataHelper);

        str_category category = (str_category) getIntent().getSerializableExtra("str_category");
        // finish does not end onCreate, and the else branch is what skips building the rest of the
        // screen.
        if (category == null) {
            finish();
        } else {
            setTitle(category.getCategory_name());

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            SmartTabLayout viewPagerTab = (SmartTabLayout) findViewById(R.id.PAGE_INDICATOR);
            ViewPager viewPager = (ViewPager) findViewById(R.id.PAGE_VIEW);
            List<str_pager> items = new ArrayList<str_pager>();
            // The third argument is the sort key for the tab, and index 0 (downloads) is the tab
            // that setCurrentItem(0) opens.
            items.add(new str_pager(getString(R.string.menu_popular), category.getCategory_name(), "downloads"));  // popular/dowlands
            items.add(new str_pager(getString(R.string.categoty_rating), category.getCategory_name(), "rating"));  // rating
            items.add(new str_pager(getString(R.string.menu_new), category.getCategory_name(), "date"));  // date
            CategoryPagerAdapter pageAdapter = new CategoryPagerAdapter(getSupportFragmentManager(), items);
            viewPager.setAdapter(pageAdapter);
            viewPagerTab.setViewPager(viewPager);
            viewPager.setCurrentItem(0);

            // When ads are hidden adView stays null, which the null checks in onDestroy and
            // isAdHidden depend on.
            if (!isAdHidden()) {
                adView = (MoPubView) findViewById(R.id.adview);
                adView.setAdUnitId(getString(R.string.mopub_banner));
                adView.loadAd();
            }
        }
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
            public boolean onQueryTextChange(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                Intent search = new Intent(getApplicationContext(), ActivityRingtonesSearch.class);
                search.putExtra("search", query);
                search.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                search.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                search.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(search);

                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home finishes this screen, returning to whatever opened it, and then falls through
            // to the default handling.
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        if (getResources().getBoolean(R.bool.analytics)) {
            // The Facebook SDK is initialized once, only if needed, before activateApp, and only
            // when the analytics flag is on.
            if (!FacebookSdk.isInitialized()) {
                FacebookSdk.sdkInitialize(getApplicationContext());
            }
            AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
        }

        // The result is ignored; the call is made for its side effect of destroying a loaded
        // banner if premium or a trial has started since creation.
        isAdHidden();
        super.onResume();
    }

    @Override
    protected void onStart() {
        if (getResources().getBoolean(R.bool.analytics)) {
            GoogleAnalytics.getInstance(getBaseContext()).reportActivityStart(this);

            Tracker tracker  = ((MobogemApp) getApplication()).getTracker();
            tracker.setScreenName(getClass().getName());
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        super.onStart();
    }

    @Override
    protected void onStop() {
        if (getResources().getBoolean(R.bool.analytics)) {
            GoogleAnalytics.getInstance(getBaseContext()).reportActivityStop(this);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) { adView.destroy(); adView = null; }

        super.onDestroy();
    }

    /**
     * trial_expired is stored in seconds and compared with the current time in seconds, so a
     * stored 5000 against a current 4000 means the trial is active and ads are hidden. Missing
     * keys default to false and 0, which leaves ads shown.
     */
    private boolean isAdHidden() {
        boolean hide = false;

        SharedPreferences settings = getSharedPreferences("settings", 0);
        boolean isPremium = settings.getBoolean("ad_premium", false);
        long trialExpired = settings.getLong("trial_expired", 0);
        long currMills = System.currentTimeMillis();
        long currSec = currMills / 1000;
        boolean isTrial = trialExpired > currSec;
        Log.i("isHideAd", "isPremium = " + isPremium + " isTrial = " + isTrial);

        if (isPremium || isTrial) {
            hide = true;
            if (adView != null) { adView.destroy(); adView = null; }
        }

        return hide;
    }
}

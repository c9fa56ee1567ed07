/*
 * Hosts the downloads screen: a toolbar with a navigation drawer, a view pager holding one
 * ringtone page, and a banner ad shown only when the user is neither premium nor on an active
 * trial. onCreate builds the drawer and hands the menu list to MenuNavigator. It then fills the
 * pager and calls hideAdsIfPremium to decide whether to load the banner. onResume repeats that
 * check, so a loaded banner is torn down once the premium flag or a trial appears. adView is
 * shared by onCreate, hideAdsIfPremium and onDestroy, and is set to null each time the banner is
 * destroyed.
 */
package com.fenmedor.popular.ringtones.activity;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.fenmedor.popular.ringtones.MobogemApp;
import com.fenmedor.popular.ringtones.R;
import com.fenmedor.popular.ringtones.adapters.RingtonesPagerAdapter;
import com.fenmedor.popular.ringtones.classes.str_pager;
import com.fenmedor.popular.ringtones.storage.BitmapUtils;
import com.fenmedor.popular.ringtones.storage.MenuNavigator;

import java.util.ArrayList;
import java.util.List;

public class ActivityDownloads extends AppCompatActivity {
    private MenuNavigator menuController;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    /**
     * Holds the banner only while ads are shown; it stays null when onCreate skips the ad and is
     * reset to null after each destroy, which the null checks in onDestroy and hideAdsIfPremium
     * rely on.
     */
    private MoPubView adView;
    private ListView menuList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle(R.string.menu_downloads);
        // Assigns the result back to the static helper field on ActivityRingtones; the field's
        // current value is passed in to getDatabase.
        ActivityRingtones.dataHelper = BitmapUtils.getDatabase(getApplicationContext(), ActivityRingtones.dataHelper);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the home button that drawerToggle turns into the drawer indicator; its presses
        // reach onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // While the drawer is open the toolbar shows the app name, and closing it restores the
        // Downloads title; each switch calls invalidateOptionsMenu so the options menu is rebuilt
        // for the new state.
        this.drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerClosed(View view) {
                setTitle(R.string.menu_downloads);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                setTitle(R.string.app_name);
                invalidateOptionsMenu();
            }
        };
        this.drawerToggle.setDrawerIndicatorEnabled(true);
        // Registers the toggle so it receives the drawer's slide, open and close events.
        this.drawerLayout.setDrawerListener(this.drawerToggle);

        menuList = (ListView) findViewById(R.id.MENU_LIST);

        menuController = new MenuNavigator();
        menuController.setup(menuList, this, drawerLayout);

        final SmartTabLayout viewPagerTab = (SmartTabLayout) findViewById(R.id.PAGE_INDICATOR);
        ViewPager viewPager = (ViewPager) findViewById(R.id.PAGE_VIEW);
        // With only one page the tab strip is hidden, though it is still bound to the pager below.
        viewPagerTab.setVisibility( View.GONE);

        List<str_pager> items = new ArrayList<str_pager>();
        // The pager gets exactly one page, titled with the ringtones label, so index 0 is the only
        // valid current item.
        items.add(new str_pager(getString(R.string.menu_ringtones)));

        viewPager.setAdapter(new RingtonesPagerAdapter(getSupportFragmentManager(), items));
        viewPagerTab.setViewPager(viewPager);
        viewPager.setCurrentItem(0);

        // hideAdsIfPremium returns true for premium or active-trial users, so the banner is
        // configured and requested only for everyone else; of the listener's callbacks only clicks
        // do anything.
        if (!hideAdsIfPremium()) {
            this.adView = (MoPubView) findViewById(R.id.adview);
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
                    // Click event for Firebase, tagged with this activity's class name under the
                    // Activity key.
                    Bundle b = new Bundle();
                    b.putString("Activity", ActivityDownloads.class.getName());
                    FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("RingtoneBannerClick", b);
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

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes home button presses to open or close the drawer; any other item
        // falls through to the default handling.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards the change so the toggle can refresh its indicator for the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        // Runs before super.onResume and its result is ignored; its only effect here is destroying
        // a live banner if the premium flag or a trial was set while the activity was paused.
        hideAdsIfPremium();
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Gated by a boolean resource; onStop checks the same flag, so start and stop reports stay
        // paired.
        if(getResources().getBoolean(R.bool.analytics)) {
            // Report the activity start to analytics.
            GoogleAnalytics.getInstance(getBaseContext()).reportActivityStart(this);
            // Set screen name.
            Tracker t = ((MobogemApp) getApplication()).getTracker();
            t.setScreenName(this.getClass().getName());

            // Send a screen view.
            t.send(new HitBuilders.ScreenViewBuilder()
                    .build());
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        if(getResources().getBoolean(R.bool.analytics)) {
            GoogleAnalytics.getInstance(getBaseContext()).reportActivityStop(this);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // adView is already null if ads were never loaded or hideAdsIfPremium destroyed the
        // banner; nulling it afterwards prevents a second destroy.
        if(adView != null) {
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }

    /**
     * Returns true when the stored premium flag is set or the stored trial end is still in the
     * future, and destroys any live banner in that case. trial_expired is compared with the
     * current time in whole seconds since the epoch: with now = 1000, a stored 1500 means an
     * active trial, while the default 0 never does.
     */
    private boolean hideAdsIfPremium() {
        final String TAG = "isHideAd";
        // Mode 0 is Context.MODE_PRIVATE; missing keys yield the defaults, meaning not premium and
        // no trial.
        SharedPreferences settings = getSharedPreferences("settings", 0);
        boolean isPremium = settings.getBoolean("ad_premium", false);
        long trialExpired = settings.getLong("trial_expired", 0);
        long now = System.currentTimeMillis() / 1000;
        boolean isTrial = trialExpired > now;
        Log.i(TAG, "isPremium = " + isPremium + " isTrial = " + isTrial);

        if (isPremium || isTrial) {
            if (adView != null) {
                adView.destroy();
                adView = null;
            }
            return true;
        }

        return false;
    }
}

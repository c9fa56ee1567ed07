/*
 * Runs the main ringtone browsing screen: a toolbar with a navigation drawer, four swipeable tabs
 * supplied by TabPagerAdapter, a banner ad, and a search box that hands queries to
 * ActivityRingtonesSearch. onCreate wires these up and fills the static dataHelper that other
 * activities also use. It then registers for push notifications and starts two background
 * requests, one for an update prompt and one for a notice dialog. A push payload, arriving either
 * at creation or through onNewIntent, is parsed from JSON and routed by prefix to a ringtone
 * detail screen, a given tab, or a search. Each background task checks isFinishing before it
 * touches the UI.
 */
package com.fenmedor.popular.ringtones.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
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
import com.fenmedor.popular.ringtones.storage.ApiClient;
import com.fenmedor.popular.ringtones.storage.BitmapUtils;
import com.fenmedor.popular.ringtones.storage.MenuNavigator;
import com.fenmedor.popular.ringtones.storage.RingtoneDatabase;
import com.fenmedor.popular.ringtones.classes.str_pager;
import com.fenmedor.popular.ringtones.classes.str_pushwoosh;
import com.fenmedor.popular.ringtones.classes.str_ringtone;
import com.fenmedor.popular.ringtones.classes.str_version;
import com.fenmedor.popular.ringtones.adapter.TabPagerAdapter;
import com.google.gson.Gson;
import com.pushwoosh.Pushwoosh;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class ActivityRingtones extends AppCompatActivity {

    /**
     * Static so other activities share one handle; each passes the current value back into
     * BitmapUtils.getDatabase, as onCreate does here.
     */
    public static RingtoneDatabase dataHelper;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    private MenuNavigator drawerMenu;

    private ViewPager viewPager;

    private MoPubView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        setTitle(R.string.menu_ringtones);

        // Defaults to 1, the Featured tab, because pages are added below as Categories 0, Featured
        // 1, Popular 2, New 3; handlePushMessage sends indexes 0 to 3 under this same key.
        int activeTab = getIntent().getIntExtra("tab_posotion", 1);

        dataHelper = BitmapUtils.getDatabase(getApplicationContext(), dataHelper);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The title swaps while the drawer is open, and invalidateOptionsMenu makes
        // onPrepareOptionsMenu run again so the search item can be hidden or shown.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                setTitle(R.string.menu_ringtones);
                invalidateOptionsMenu();
            }
            @Override
            public void onDrawerOpened(View drawerView) {
                setTitle(R.string.app_name);
                invalidateOptionsMenu();
            }
        };
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerLayout.setDrawerListener(drawerToggle);

        ListView drawerList = (ListView) findViewById(R.id.MENU_LIST);
        drawerMenu = new MenuNavigator();
        drawerMenu.setup(drawerList, this, drawerLayout);

        SmartTabLayout viewPagerTab = (SmartTabLayout) findViewById(R.id.PAGE_INDICATOR);
        viewPager = (ViewPager) findViewById(R.id.PAGE_VIEW);
        // The order of this list fixes the tab indexes used by the "tab_posotion" extra, so
        // reordering it changes what the default and each push code open.
        List<str_pager> items = new ArrayList<str_pager>();
        items.add(new str_pager(getString(R.string.menu_categories)));  //Categories
        items.add(new str_pager(getString(R.string.menu_featured)));  //Featured
        items.add(new str_pager(getString(R.string.menu_popular)));  //Popular
        items.add(new str_pager(getString(R.string.menu_new)));  //New
        TabPagerAdapter pageAdapter = new TabPagerAdapter(getSupportFragmentManager(), items);
        viewPager.setAdapter(pageAdapter);
        viewPagerTab.setViewPager(viewPager);
        // Comes after setAdapter because the pager has no pages to select until an adapter is set.
        viewPager.setCurrentItem(activeTab);

        adView = (MoPubView) findViewById(R.id.adview);
        adView.setAdUnitId(getString(R.string.mopub_banner));
        // Only clicks are reported, as a Firebase event tagged with this class name; a failed load
        // is ignored and just leaves the banner empty.
        adView.setBannerAdListener(new MoPubView.BannerAdListener() {
            @Override
            public void onBannerLoaded(MoPubView banner) {}
            @Override
            public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {}
            @Override
            public void onBannerClicked(MoPubView banner) {
                Bundle params = new Bundle();
                params.putString("Activity", ActivityRingtones.class.getName());
                FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("RingtoneBannerClick", params);
            }
            @Override
            public void onBannerExpanded(MoPubView banner) {}
            @Override
            public void onBannerCollapsed(MoPubView banner) {}
        });
        adView.loadAd();

        // Registration runs on every creation, and a push that launched the activity is routed
        // right after it.
        Pushwoosh.getInstance().registerForPushNotifications();
        if (getIntent() != null && getIntent().hasExtra("PUSH_RECEIVE_EVENT")) {
            handlePushMessage(getIntent().getExtras().getString("PUSH_RECEIVE_EVENT"));
        }

        // Both requests run at the same time on the thread pool, so when both return data two
        // dialogs can be stacked.
        checkUpdate();
        showNotice();
    }

    @Override
    protected void onStart() {
        // A boolean resource switches analytics on or off, and onStop checks the same flag so
        // start and stop reports stay paired.
        if (getResources().getBoolean(R.bool.analytics)) {
            GoogleAnalytics.getInstance(getBaseContext()).reportActivityStart(this);

            Tracker tracker  = ((MobogemApp) getApplication()).getTracker();
            tracker.setScreenName(getClass().getName());
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        com.b.a.b_2.b(this);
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
        // Nulling the field after destroy keeps a second call from destroying the banner again.
        if (adView != null) { adView.destroy(); adView = null; }

        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs after the drawer callbacks invalidate the menu; search is hidden while the drawer
        // covers the screen.
        boolean drawerOpen = drawerLayout.isDrawerOpen(Gravity.START);
        menu.findItem(R.id.action_search).setVisible(!drawerOpen);

        return super.onPrepareOptionsMenu(menu);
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
                // NEW_TASK is set because the intent is built from the application context;
                // CLEAR_TOP removes any activities above an existing search screen in the task.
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

        // The toggle handles the home button by opening or closing the drawer; other items fall
        // through to the default handling.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Matches the drawer indicator to the drawer's state once it has been restored.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replaces the stored intent so later getIntent calls see this push instead of the intent
        // that created the activity.
        setIntent(intent);
        if (intent != null && intent.hasExtra("PUSH_RECEIVE_EVENT")) {
            handlePushMessage(intent.getExtras().getString("PUSH_RECEIVE_EVENT"));
        }
    }

    /**
     * The code from the parsed payload is matched by prefix with separate if checks, so a stripped
     * code is tested against the later prefixes as well. For example "ringtone-42" becomes id 42
     * and opens that ringtone, and "search-hip%20hop" is URL-decoded to the query "hip hop".
     * Malformed JSON, a null code or a non-numeric id throws, the exception is printed, and the
     * current screen is left as it is.
     */
    private void handlePushMessage(String jsonPushMessage) {
        Log.i("ActivityRingtones", jsonPushMessage);
        try {
            final str_pushwoosh push = new Gson().fromJson(jsonPushMessage, str_pushwoosh.class);
            String mobogemCode =  push.getMobogem();

            if (mobogemCode.indexOf("ringtone-") == 0) {
                mobogemCode = mobogemCode.substring("ringtone-".length());
                long id = Long.parseLong(mobogemCode);
                Log.i("id", "" + id);

                openRingtone(id);
            }

            // Each tab code starts a new ActivityRingtones at that tab index and leaves this
            // instance running.
            if (mobogemCode.indexOf("ringtones-categories") == 0) {
                startActivity(new Intent(getApplicationContext(), ActivityRingtones.class).putExtra("tab_posotion", 0));
            }

            if (mobogemCode.indexOf("ringtones-featured") == 0) {
                startActivity(new Intent(getApplicationContext(), ActivityRingtones.class).putExtra("tab_posotion", 1));
            }

            if (mobogemCode.indexOf("ringtones-popular") == 0) {
                startActivity(new Intent(getApplicationContext(), ActivityRingtones.class).putExtra("tab_posotion", 2));
            }

            if (mobogemCode.indexOf("ringtones-recent") == 0) {
                startActivity(new Intent(getApplicationContext(), ActivityRingtones.class).putExtra("tab_posotion", 3));
            }

            if (mobogemCode.indexOf("search-") == 0) {
                mobogemCode = mobogemCode.substring("search-".length());
                String query = URLDecoder.decode(mobogemCode, "utf-8");

                Intent search = new Intent(getApplicationContext(), ActivityRingtonesSearch.class);
                search.putExtra("search", query);
                search.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                search.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                search.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(search);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the ringtone off the main thread, and any exception yields null. The result handler
     * restarts the main screen and finishes this one, then opens the detail view only if the fetch
     * succeeded; on failure the user just lands on a fresh main screen.
     */
    private void openRingtone(final long ringtoneId) {
        AsyncTask<Void, Void, str_ringtone> task = new AsyncTask<Void, Void, str_ringtone>() {
            @Override
            protected str_ringtone doInBackground(Void... params) {
                str_ringtone ringtone = null;

                try {
                    ApiClient apiClient = new ApiClient();
                    ringtone = apiClient.fetchRingtone(ringtoneId);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return ringtone;
            }

            @Override
            protected void onPostExecute(str_ringtone ringtone) {
                // The activity may have been closed while the request ran, and starting screens or
                // finishing would then act on a dead activity.
                if (!isFinishing()) {
                    startActivity(new Intent(getApplicationContext(), ActivityRingtones.class));
                    finish();

                    if (ringtone != null) {
                        startActivity(new Intent(getApplicationContext(), ActivityRingtoneView.class).putExtra("str_ringtone", ringtone));
                    }
                }
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Prompts for an update when the server reports a higher version code than the installed one,
     * for example installed 12 and server 13. If the package lookup fails, versionCode stays -1,
     * so any server code of 0 or more shows the prompt.
     */
    private void checkUpdate() {
        AsyncTask<Void, Void, str_version> task = new AsyncTask<Void, Void, str_version>() {
            @Override
            protected str_version doInBackground(Void... params) {
                str_version info = null;

                try {
                    ApiClient apiClient = new ApiClient();
                    info = apiClient.fetchUpdateInfo(getApplicationContext());

                } catch (Exception e) {
                    e.printStackTrace();
                }

                return info;
            }

            @Override
            protected void onPostExecute(final str_version version) {
                if (!isFinishing() && version != null) {
                    int versionCode = -1;

                    try {
                        versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    if (versionCode < version.getVersionCode()) {
                        // setCancelable(false) blocks the back key and outside taps, so only the
                        // buttons close the dialog; the positive button opens the server's URL
                        // with ACTION_VIEW.
                        AlertDialog.Builder dlg =  new AlertDialog.Builder(ActivityRingtones.this, R.style.AlertDialogTheme)
                                        .setTitle(version.getTitle())
                                        .setMessage(version.getMessage())
                                        .setCancelable(false)
                                        .setPositiveButton(version.getBtnOKtext(), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(version.getUrl())));
                                            }
                                        });
                        // The negative button is added only when the server asks for it, and its
                        // empty handler simply lets the dialog close.
                        if (version.isBtnCANCELvisible()) {
                            dlg.setNegativeButton(version.getBtnCANCELtext(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                        }
                        dlg.show();
                    }
                }
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds the same kind of dialog as checkUpdate but without comparing versions, so it appears
     * on every creation whenever the server returns non-null info.
     */
    private void showNotice() {
        AsyncTask<Void, Void, str_version> task = new AsyncTask<Void, Void, str_version>() {
            @Override
            protected str_version doInBackground(Void... params) {
                str_version info = null;

                try {
                    ApiClient apiClient = new ApiClient();
                    info = apiClient.fetchNewAppInfo(getApplicationContext());

                } catch (Exception e) {
                    e.printStackTrace();
                }

                return info;
            }

            @Override
            protected void onPostExecute(final str_version version) {
                if (!isFinishing() && version != null) {
                    AlertDialog.Builder dlg =  new AlertDialog.Builder(ActivityRingtones.this, R.style.AlertDialogTheme)
                                    .setTitle(version.getTitle())
                                    .setMessage(version.getMessage())
                                    .setCancelable(false)
                                    .setPositiveButton(version.getBtnOKtext(), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(version.getUrl())));
                                        }
                                    });
                    if (version.isBtnCANCELvisible()) {
                        dlg.setNegativeButton(version.getBtnCANCELtext(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                    }
                    dlg.show();
                }
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}

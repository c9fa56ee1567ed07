/*
 * Shows the settings screen: a one-item list for the ringtones download folder and a three-item
 * list of help, feedback and about entries, beside the shared navigation drawer. The folder item
 * starts the folder chooser for a result. When the chooser returns RESULT_OK, the path is read
 * again from the "settings" preferences under "r_cur_path" and pushed into the first list's
 * adapter. Help and about open the web view screen with title and url extras, and feedback opens
 * an email chooser. When the analytics flag resource is true, start, resume and stop are reported
 * to Google Analytics and Facebook app events.
 */
package com.fenmedor.popular.ringtones.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.fenmedor.popular.ringtones.MobogemApp;
import com.fenmedor.popular.ringtones.R;
import com.fenmedor.popular.ringtones.adapter.SettingsAdapter;
import com.fenmedor.popular.ringtones.classes.str_settings;
import com.fenmedor.popular.ringtones.storage.BitmapUtils;
import com.fenmedor.popular.ringtones.storage.MenuNavigator;
import com.fenmedor.popular.ringtones.storage.RingtoneDownloader;

import java.util.ArrayList;
import java.util.List;

public class ActivitySettings extends AppCompatActivity {

    /* Variables: general */
    private List<str_settings> settingsItems;
    private DrawerLayout drawerLayout;
    /**
     * Kept as a field because onOptionsItemSelected, onPostCreate and onConfigurationChanged all
     * forward to it.
     */
    private ActionBarDrawerToggle drawerToggle;
    private MenuNavigator menuHelper;
    /**
     * Kept so onActivityResult can refresh the folder list; the other list's adapter is local to
     * onCreate.
     */
    private SettingsAdapter settingsAdapter;

    /* Constants */
    private final int ringtonesFolderId = 0;
    /**
     * The second list's ids restart at 0, so helpId equals ringtonesFolderId; each click listener
     * switches only on ids from its own list, so they never clash. Being final with constant
     * initialisers, these fields are compile-time constants and can serve as case labels.
     */
    private final int helpId = 0;
    private final int feedbackId = 1;
    private final int aboutId = 2;

    /**
     * Matched in onActivityResult to recognise the folder chooser's reply.
     */
    private final int folderRequestCode = 1001;

    /**
     * Layout setup
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /* superclass instance of onCreate method */
        super.onCreate(savedInstanceState);

        /* set layout */
        setContentView(R.layout.activity_settings);

        /* set title for current activity */
        setTitle(R.string.menu_settings);

        /* prepare shared data helper */
        ActivityRingtones.dataHelper = BitmapUtils.getDatabase(getApplicationContext(), ActivityRingtones.dataHelper);

        /* setting up toolbar area */
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        /* setup drawer */
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            /* when drawer is closed */
            @Override
            public void onDrawerClosed(View view) {
                // Restores this screen's title when the drawer closes; invalidateOptionsMenu makes
                // the action bar rebuild its menu for the new state.
                setTitle(R.string.menu_settings);
                invalidateOptionsMenu();
            }

            /* when drawer is open */
            @Override
            public void onDrawerOpened(View view) {
                setTitle(R.string.app_name);
                invalidateOptionsMenu();
            }
        };
        drawerToggle.setDrawerIndicatorEnabled(true);
        // Registering the toggle as listener is what makes onDrawerOpened and onDrawerClosed above
        // fire.
        drawerLayout.setDrawerListener(drawerToggle);

        /* setting up menu */
        ListView menuList = (ListView) findViewById(R.id.MENU_LIST);
        menuHelper = new MenuNavigator();
        menuHelper.setup(menuList, this, drawerLayout);

        /* preparing RingtoneDownloader object */
        final RingtoneDownloader downloader = new RingtoneDownloader(this.getApplicationContext());

        /* load settings */
        SharedPreferences preferences = getSharedPreferences("settings", MODE_PRIVATE);

        /* ringtones folder path */
        String ringtones_path = preferences.getString("r_cur_path", downloader.getRingtonesPath());

        /* preparing data container */
        settingsItems = new ArrayList<>();

        /* ringtone folder item */
        settingsItems.add(new str_settings(ringtonesFolderId, getString(R.string.settings_ringtones_folder), ringtones_path, R.drawable.ic_folder_white_24dp));

        /* other items */
        final List<str_settings> otherItems = new ArrayList<>();
        // These items have no subtitle; their ids 0, 1 and 2 match their positions, so position 1
        // yields feedbackId in the listener below.
        otherItems.add(new str_settings(helpId, getString(R.string.settings_other_help), null, R.drawable.ic_help_white_24dp));
        otherItems.add(new str_settings(feedbackId, getString(R.string.settings_other_feedback), null, R.drawable.ic_email_white_24dp));
        otherItems.add(new str_settings(aboutId, getString(R.string.settings_other_about), null, R.drawable.ic_android_white_24dp));

        /* loading list views */
        ListView ringtonesList = (ListView) findViewById(R.id.RINGTONES_LIST);
        ListView otherList = (ListView) findViewById(R.id.SETTINGS_OTHER_LIST);

        /* set section header */
        ((TextView) findViewById(R.id.SETTINGS_OTHER)).setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));

        /* setting on click listener */
        ringtonesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            /* items reaction to click events */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes settingsItems directly because this list's adapter is built
                // from it; with a single item, position 0 maps to ringtonesFolderId.
                switch (settingsItems.get(position).getId()) {
                    /* ringtones folder id */
                    case ringtonesFolderId:
                        Intent intent = new Intent(getApplicationContext(), ActivitySettingsChooseFolder.class);
                        // The chooser reads and later writes the preference named by KEY_PATH, the
                        // same "r_cur_path" key read above, and falls back to DEFAULT_PATH when
                        // none is stored.
                        intent.putExtra("KEY_PATH", "r_cur_path");
                        intent.putExtra("DEFAULT_PATH", downloader.getRingtonesPath());
                        startActivityForResult(intent, folderRequestCode);
                        break;
                }
            }
        });
        otherList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            /* items reaction to click events */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (otherItems.get(position).getId()) {
                    /* help item id */
                    case helpId:
                        // ActivityWebView finishes at once unless both the title and url extras
                        // are present.
                        Intent intent = new Intent(getApplicationContext(), ActivityWebView.class);
                        /* setting up flags */
                        intent.putExtra("title", getString(R.string.settings_other_help));
                        intent.putExtra("url", "http://app-support.example/android/help.html");
                        /* and start activity */
                        startActivity(intent);
                        break;

                    /* feedback item id */
                    case feedbackId:
                        Intent i = new Intent(Intent.ACTION_SENDTO);
                        // The subject is the feedback label and the app name joined by a space,
                        // URI-encoded, and the body is one encoded space; ACTION_SENDTO with a
                        // mailto URI targets email apps, and createChooser lets the user pick one.
                        i.setData(Uri.parse("mailto:" + "support@company.example"
                                + "?subject=" + Uri.encode(getString(R.string.settings_other_feedback) + " " + getString(R.string.app_name))
                                + "&body=" + Uri.encode(" ")));
                        /* start email */
                        startActivity(Intent.createChooser(i, getString(R.string.settings_other_feedback)));
                        break;

                    /* about item id */
                    case aboutId:
                        Intent aboutIntent = new Intent(getApplicationContext(), ActivityWebView.class);
                        /* setting up flags */
                        aboutIntent.putExtra("title", getString(R.string.settings_other_about));
                        aboutIntent.putExtra("url", "http://app-support.example/android/about.html");
                        /* and start activity */
                        startActivity(aboutIntent);
                        break;
                }
            }
        });

        /* setting up adapters */
        settingsAdapter = new SettingsAdapter(this, settingsItems);
        SettingsAdapter otherAdapter = new SettingsAdapter(this, otherItems);

        /* set adapters into list views */
        ringtonesList.setAdapter(settingsAdapter);
        // Adapters are set before the updateListHeight calls below, so each list already holds its
        // items when they run.
        otherList.setAdapter(otherAdapter);

        /* update height for each list */
        BitmapUtils.updateListHeight(ringtonesList);
        BitmapUtils.updateListHeight(otherList);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case folderRequestCode:
                // RESULT_OK comes back only after the chooser has committed a writable path to the
                // preferences; its result carries no path, so the value is read back from there.
                // Index 0 is the folder entry, the only item in settingsItems.
                if (resultCode == RESULT_OK) {
                    /* preparing RingtoneDownloader object */
                    RingtoneDownloader downloader = new RingtoneDownloader(this.getApplicationContext());
                    /* load settings */
                    SharedPreferences preferences = getSharedPreferences("settings", MODE_PRIVATE);
                    /* ringtones folder path */
                    String ringtones_path = preferences.getString("r_cur_path", downloader.getRingtonesPath());
                    /* change settings subtitle */
                    settingsItems.get(0).setSub(ringtones_path);
                    /* update adapter state */
                    settingsAdapter.setSettings(settingsItems);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes taps on the home button to open or close the drawer; any other item
        // goes to the superclass.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /* sync drawer toggle state */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after onCreate's state restore makes the indicator match whether the drawer is
        // open.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
    /* attach Facebook analytics */
        if (getResources().getBoolean(R.bool.analytics)){
        // The Facebook SDK is initialised here only if nothing has done so yet, then the
        // activation is logged.
        if (!FacebookSdk.isInitialized()) FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
        }
        super.onResume();
    }

    @Override
    protected void onStart() {
        /* receive instance for google analytics tracker */
        if (getResources().getBoolean(R.bool.analytics)){
        GoogleAnalytics.getInstance(getBaseContext()).reportActivityStart(this);
        // The cast requires the application object to be a MobogemApp; one screen view named after
        // the full class name is sent per start.
        Tracker mTracker = ((MobogemApp) getApplication()).getTracker();
        mTracker.setScreenName(this.getClass().getName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        /* stop google analytics services */
        if (getResources().getBoolean(R.bool.analytics)){
        // Paired with reportActivityStart in onStart under the same flag, so start and stop
        // reports stay balanced.
        GoogleAnalytics.getInstance(getBaseContext()).reportActivityStop(this);
        }
        super.onStop();
    }

}

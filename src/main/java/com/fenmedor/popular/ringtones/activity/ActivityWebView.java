/*
 * Shows a web page under a toolbar titled from the caller's extras, and closes itself when either
 * the title or the url extra is missing. The up button finishes the activity. When the analytics
 * flag resource is true, start, resume and stop are reported to Google Analytics and Facebook app
 * events.
 */
package com.fenmedor.popular.ringtones.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.fenmedor.popular.ringtones.MobogemApp;
import com.fenmedor.popular.ringtones.R;

public class ActivityWebView extends AppCompatActivity {

    /**
     * Layout setup
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /* superclass instance of onCreate method */
        super.onCreate(savedInstanceState);

        /* set layout */
        setContentView(R.layout.activity_web_view);

        /* init instance */
        Intent i = getIntent();

        /* receive flags */
        String title = i.getStringExtra("title");
        String url = i.getStringExtra("url");

        /* check flags & exit from activity if failed */
        if (title == null || url == null) {
            // Returning right after finish skips the toolbar and web view setup below, so nothing
            // is loaded.
            finish();
            return;
        }

        /* set title for current activity */
        setTitle(title);

        /* setting up actionbar area */
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow's tap arrives as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        /* initialize web view object */
        WebView myWebView = (WebView) findViewById(R.id.WEB_VIEW);
        /* load url */
        myWebView.loadUrl(url);
    }

    /* ActionBar: items reaction to click events */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                /* home action item */
                finish();
                break;
        }
        // The superclass result is returned for every item, including home after finish has been
        // called.
        return super.onOptionsItemSelected(item);
    }

    /* attach Facebook analytics */
    @Override
    protected void onResume() {
        if (getResources().getBoolean(R.bool.analytics)){
        // Initialises the Facebook SDK only if it has not already been initialised, then logs the
        // activation.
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
        // Uses the application's shared tracker to send one screen view per start, named after the
        // full class name.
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
        // Matches reportActivityStart in onStart under the same flag.
        GoogleAnalytics.getInstance(getBaseContext()).reportActivityStop(this);
        }
        super.onStop();
    }

}

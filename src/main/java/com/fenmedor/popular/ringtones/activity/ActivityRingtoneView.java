/*
 * Shows one ringtone, taken from the intent extra "str_ringtone", and lets the user preview,
 * download, set it as ringtone, notification, alarm or contact tone, mark it as a favorite, share
 * it, report it and rate it. Download and favorite state live in the shared
 * ActivityRingtones.dataHelper, which onCreate opens first; the download button turns from
 * download into set-as once getDownload returns a record. Downloads and previews run on plain
 * threads and post UI work back through handler or View.post, while report and rate calls run as
 * AsyncTasks on the thread pool. Storage permission, and on API 23 and up write-settings access,
 * are requested before an action, and the permission or activity result calls the same method
 * again. When the user is not ad-free, two interstitials are built, loaded on each resume and
 * shown before a download or set-as, which then waits 3000 ms.
 */
package com.fenmedor.popular.ringtones.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatRatingBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.fenmedor.popular.ringtones.MobogemApp;
import com.fenmedor.popular.ringtones.R;
import com.fenmedor.popular.ringtones.classes.str_category;
import com.fenmedor.popular.ringtones.classes.str_ringtone;
import com.fenmedor.popular.ringtones.storage.ApiClient;
import com.fenmedor.popular.ringtones.storage.BitmapUtils;
import com.fenmedor.popular.ringtones.storage.RingtoneDownloader;
import com.fenmedor.popular.ringtones.storage.RingtonePlayer;

import java.io.File;

/**
 * The activity keeps the one ringtone record it was started with for its whole life. Every click
 * handler, dialog and background thread below reads the ringtone field rather than reading the
 * intent again.
 */
public class ActivityRingtoneView extends AppCompatActivity {

    /**
     * Label inside the download button. Its text and icon say either download or set-as. They are
     * set once from the database in onCreate and rewritten on the main thread after a download
     * succeeds.
     */
    private TextView downloadText;
    /**
     * Preview progress bar. togglePreview makes it indeterminate while a preview file is fetched
     * over the network. The player's onProgress then clears that state and drives it with the
     * player's total as max.
     */
    private ProgressBar progressBar;
    /**
     * Play/pause icon for the preview. togglePreview switches it, onFinished sets it back to play,
     * and resetPlayerRunnable does the same after a failed load.
     */
    private ImageView playButton;
    /**
     * Stays null only when the extra is missing, and then the activity finishes before any view or
     * listener setup reads it.
     */
    private str_ringtone ringtone;
    /**
     * Created in onCreate and released by resetPlayerRunnable and onDestroy. togglePreview checks
     * its isReleased state to decide whether a tap only toggles play/pause or starts a new load.
     */
    private RingtonePlayer player;
    /**
     * Built while the activity's fields are set up on the main thread, so anything posted to it
     * runs there. The download, preview and set-as paths use it to get from worker threads or
     * delays back to the UI.
     */
    private Handler handler = new Handler();
    /**
     * Set to true when a preview load starts. While it is true, togglePreview only toggles
     * play/pause and never starts a second load. Only a failed load or onDestroy sets it back to false.
     */
    private boolean isLoading;
    /**
     * Shared by the report and rate tasks. Each onPreExecute replaces it with a new dialog, and
     * onPostExecute dismisses it and clears it, but only while the activity is not finishing.
     */
    private ProgressDialog progressDialog;
    /**
     * Zero-based index of the selected report item. It is sent to the server with one added.
     */
    private int reportReason;
    /**
     * Assigned on the download thread for each finished download. The client callbacks read this
     * field back to scan the file and then disconnect, so it must be set before connect is called.
     */
    private MediaScannerConnection mediaScanner;
    /**
     * Index picked in the set-as dialog: 0 ringtone, 1 notification, 2 alarm, and any other value,
     * which is 3 from the four-item list, means a contact.
     */
    private int setAsType = 0;
    /**
     * Both stay null when the user was ad-free at creation. isAdFree and onDestroy destroy them
     * and set them back to null, so every use checks for null first.
     */
    private MoPubInterstitial downloadInterstitial, setAsInterstitial;

    /**
     * Posted through handler by the download and preview threads, so the toast is made on the main
     * thread and not on the worker thread that hit the failure.
     */
    private Runnable showErrorToast = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(ActivityRingtoneView.this.getApplicationContext(),
                    getString(R.string.error_internet), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Puts the preview UI back to idle after a failed load. It releases the player and sets the
     * icon, the bar's progress and its indeterminate flag back to their starting values, so the
     * screen does not keep showing pause or a spinning bar.
     */
    private Runnable resetPlayerRunnable = new Runnable() {
        @Override
        public void run() {
            if (player != null) {
                player.release();
            }
            playButton.setImageResource(R.drawable.button_play);
            progressBar.setProgress(0);
            progressBar.setIndeterminate(false);
        }
    };

    //region request code
    private final int requestWriteSettings = 0x2;
    /**
     * Request code for the storage permission asked by togglePreview. onRequestPermissionsResult
     * calls togglePreview again on a grant.
     */
    private final int requestPreview = 0x3;
    /**
     * Request code for the storage permission asked by prepareSetAs. A grant calls prepareSetAs
     * again, which continues to the interstitial and the dialog.
     */
    private final int requestSetAs = 0x4;
    /**
     * Has the same value as requestWriteSettings, but the two arrive through different callbacks:
     * this one through onRequestPermissionsResult, the other through onActivityResult.
     */
    private final int requestDownload = 0x2;
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When the extra is missing, the activity finishes after the database and toolbar setup, and
        // none of the ringtone view setup below runs.
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, otherwise those lookups
        // return null.
        setContentView(R.layout.activity_ringtone_view);

        // The current static helper is passed in and the result is stored back in the same static
        // field. ActivityRingtones shares that field, and every download, favorite and set-as
        // check on this screen reads it.
        ActivityRingtones.dataHelper = BitmapUtils.getDatabase(
                getApplicationContext(), ActivityRingtones.dataHelper);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The action bar is not null here because the toolbar was installed as the support action
        // bar on the line before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The key must match the one the starting activity used when it put the serializable
        // ringtone into the intent.
        ringtone = (str_ringtone) getIntent().getSerializableExtra("str_ringtone");

        if (ringtone == null) {
            finish();

        } else {
            // One typeface is loaded from assets and shared by the title, the category and the
            // download label, so the asset is read only once per screen.
            final Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");

            // ImageLoader is a process-wide singleton. It is set up with the default configuration
            // only if no other screen has done so already, because init is skipped once isInited
            // is true.
            if (!ImageLoader.getInstance().isInited()) {
                ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
            }

            RelativeLayout background = (RelativeLayout) findViewById(R.id.RINGTONE_BACKGROUND);

            TextView title = (TextView) findViewById(R.id.ITEM_TITLE);
            TextView category = (TextView) findViewById(R.id.ITEM_SUBTITLE);
            ImageView icon = (ImageView) findViewById(R.id.ITEM_ICON);

            RatingBar rating = (RatingBar) findViewById(R.id.ITEM_RATING);

            title.setTypeface(typeface);
            category.setTypeface(typeface);

            title.setText(ringtone.getTitle());
            category.setText(ringtone.getCategory_name());

            rating.setRating(ringtone.getAvg_rating());

            // Picks one of ten icon and background pairs from the title length. For example
            // "Summer" has 6 characters and gets ringtone_6, and a 23-character title gets
            // ringtone_3. A length is never negative, so the result is always 0 to 9, one case
            // always matches, and the same title always gets the same colors.
            switch (ringtone.getTitle().length() % 10) {
                case 0: {
                    icon.setBackgroundResource(R.drawable.ringtone_0);
                    background.setBackgroundResource(R.color.ringtone_0);
                    break;
                }
                case 1: {
                    icon.setBackgroundResource(R.drawable.ringtone_1);
                    background.setBackgroundResource(R.color.ringtone_1);
                    break;
                }
                case 2: {
                    icon.setBackgroundResource(R.drawable.ringtone_2);
                    background.setBackgroundResource(R.color.ringtone_2);
                    break;
                }
                case 3: {
                    icon.setBackgroundResource(R.drawable.ringtone_3);
                    background.setBackgroundResource(R.color.ringtone_3);
                    break;
                }
                case 4: {
                    icon.setBackgroundResource(R.drawable.ringtone_4);
                    background.setBackgroundResource(R.color.ringtone_4);
                    break;
                }
                case 5: {
                    icon.setBackgroundResource(R.drawable.ringtone_5);
                    background.setBackgroundResource(R.color.ringtone_5);
                    break;
                }
                case 6: {
                    icon.setBackgroundResource(R.drawable.ringtone_6);
                    background.setBackgroundResource(R.color.ringtone_6);
                    break;
                }
                case 7: {
                    icon.setBackgroundResource(R.drawable.ringtone_7);
                    background.setBackgroundResource(R.color.ringtone_7);
                    break;
                }
                case 8: {
                    icon.setBackgroundResource(R.drawable.ringtone_8);
                    background.setBackgroundResource(R.color.ringtone_8);
                    break;
                }
                case 9: {
                    icon.setBackgroundResource(R.drawable.ringtone_9);
                    background.setBackgroundResource(R.color.ringtone_9);
                    break;
                }
            }

            progressBar = (ProgressBar) findViewById(R.id.RINGTONE_PROGRESS);
            downloadText = (TextView) findViewById(R.id.RINGTONE_DOWNLOAD);
            playButton = (ImageView) findViewById(R.id.RINGTONE_PLAY);
            final ImageView favoriteButton = (ImageView) findViewById(R.id.RINGTONE_FAVORITE);
            ImageView shareButton = (ImageView) findViewById(R.id.RINGTONE_SHARE);
            LinearLayout downloadButton = (LinearLayout) findViewById(R.id.RINGTONE_DOWNLOAD_BTN);

            downloadText.setTypeface(typeface);

            // Cleared again here before the player is built, so the first tap on play takes the
            // load branch in togglePreview.
            isLoading = false;

            // The listener ties playback to the UI. onProgress clears the indeterminate state that
            // togglePreview may have set and copies total and progress onto the bar. onFinished
            // sets the icon back to play and the bar to zero, ready for another play tap.
            player = new RingtonePlayer(getApplicationContext(), new RingtonePlayer.PlaybackListener() {
                @Override
                public void onProgress(int total, int progress) {
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(progress);
                    progressBar.setMax(total);
                }

                @Override
                public void onFinished() {
                    playButton.setImageResource(R.drawable.button_play);
                    progressBar.setProgress(0);
                }
            });

            // The first label comes from the database. A ringtone downloaded on an earlier visit
            // opens straight into the set-as state.
            if (ActivityRingtones.dataHelper.getDownload(ringtone) == null) {
                downloadText.setText(R.string.ringtone_download);
                downloadText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_file_download_white_24dp, 0, 0, 0);
            } else {
                downloadText.setText(R.string.ringtone_set_as);
                downloadText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_adjust_white_24dp, 0, 0, 0);
            }

            // The branch is chosen by asking the database at tap time, not by reading the label.
            // Once the download thread has called addDownload, the next tap goes to set-as even if
            // the label post has not run yet.
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ActivityRingtones.dataHelper.getDownload(ringtone) != null) {
                        prepareSetAs();
                    } else {
                        startDownload();
                    }
                }
            });

            // The starting icon matches the stored favorite state: white for not a favorite, a red
            // drawable with a red tint for a favorite.
            if (ActivityRingtones.dataHelper.getFavorite(ringtone) == null) {
                favoriteButton.setImageResource(R.drawable.ic_favorite_white_24dp);
                favoriteButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            } else {
                favoriteButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),
                        R.drawable.ic_favorite_white_24dp_red));
                favoriteButton.setColorFilter(getResources().getColor(
                        R.color.red_A700), PorterDuff.Mode.SRC_ATOP);
            }

            // Each tap reads the database again and flips the record. A missing favorite is added
            // and the icon turns red, an existing one is removed and the icon turns white, so
            // repeated taps alternate.
            favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ActivityRingtones.dataHelper.getFavorite(ringtone) == null) {
                        ActivityRingtones.dataHelper.addFavorite(ringtone);
                        favoriteButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),
                                R.drawable.ic_favorite_white_24dp_red));
                        favoriteButton.setColorFilter(getResources().getColor(
                                R.color.red_A700), PorterDuff.Mode.SRC_ATOP);

                    } else {
                        ActivityRingtones.dataHelper.removeFavorite(ringtone);
                        favoriteButton.setImageResource(R.drawable.ic_favorite_white_24dp);
                        favoriteButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    }
                }
            });

            // Shares plain text made of a link with the ringtone id and two hashtags, through the
            // system chooser with an empty subject. The analytics below are logged right after the
            // chooser opens, whether or not the user picks a target.
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String shareBody     = "http://ringtoneapp.example/r" + ringtone.getId() + " \n\n" + " #RingtoneApp #Ringtones";
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);

                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));

                    // Every analytics block in this class is gated by the same boolean resource.
                    // When it is on, one event goes to each of Google Analytics, the Facebook app
                    // events logger and Firebase.
                    if (getResources().getBoolean(R.bool.analytics)) {
                        Tracker tracker = ((MobogemApp) getApplication()).getTracker();

                        tracker.setScreenName(ActivityRingtoneView.class.getName());
                        tracker.send(new HitBuilders.EventBuilder("Ringtone", "Ringtone share").build());

                        AppEventsLogger logger = AppEventsLogger.newLogger(ActivityRingtoneView.this, getString(R.string.facebook_app_id));
                        Bundle params = new Bundle();
                        params.putString("fb_description", "Ringtone share");
                        logger.logEvent("Ringtone", params);

                        Bundle bundle = new Bundle();
                        bundle.putString("Activity", ActivityRingtoneView.class.getName());
                        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("RingtoneShare", bundle);
                    }
                }
            });

            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePreview();
                }
            });

            // The interstitials are built only when the user is not ad-free at creation. A user
            // who becomes ad-free later has them destroyed by isAdFree on the next resume.
            if (!isAdFree()) {
                downloadInterstitial = new MoPubInterstitial(this, getString(R.string.mopub_interstitial));
                // Every callback of this listener only logs analytics tagged "download" and does
                // nothing while the activity is finishing. Clicks are also sent to Firebase.
                // Showing the ad is done by startDownload.
                downloadInterstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                    @Override
                    public void onInterstitialShown(MoPubInterstitial interstitial) {
                        if (!ActivityRingtoneView.this.isFinishing()) {
                            if (getResources().getBoolean(R.bool.analytics)) {
                                Tracker tracker = ((MobogemApp) getApplication()).getTracker();

                                tracker.setScreenName(ActivityRingtoneView.class.getName());
                                tracker.send(new HitBuilders.EventBuilder("Ads", "Interstitial shown download").build());

                                AppEventsLogger logger = AppEventsLogger.newLogger(ActivityRingtoneView.this, getString(R.string.facebook_app_id));
                                Bundle params = new Bundle();
                                params.putString("fb_description", "Interstitial shown download");
                                logger.logEvent("Ads", params);
                            }
                        }
                    }

                    @Override
                    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                        if (!ActivityRingtoneView.this.isFinishing()) {
                            if (getResources().getBoolean(R.bool.analytics)) {
                                Tracker tracker = ((MobogemApp) getApplication()).getTracker();

                                tracker.setScreenName(ActivityRingtoneView.class.getName());
                                tracker.send(new HitBuilders.EventBuilder("Ads", "Interstitial loaded download").build());

                                AppEventsLogger logger = AppEventsLogger.newLogger(ActivityRingtoneView.this, getString(R.string.facebook_app_id));
                                Bundle params = new Bundle();
                                params.putString("fb_description", "Interstitial loaded download");
                                logger.logEvent("Ads", params);
                            }
                        }
                    }

                    @Override
                    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                        if (!ActivityRingtoneView.this.isFinishing()) {
                            if (getResources().getBoolean(R.bool.analytics)) {
                                Tracker tracker = ((MobogemApp) getApplication()).getTracker();

                                tracker.setScreenName(ActivityRingtoneView.class.getName());
                                tracker.send(new HitBuilders.EventBuilder("Ads", "Interstitial failed download").build());

                                AppEventsLogger logger = AppEventsLogger.newLogger(ActivityRingtoneView.this, getString(R.string.facebook_app_id));
                                Bundle params = new Bundle();
                                params.putString("fb_description", "Interstitial failed download");
                                logger.logEvent("Ads", params);
                            }
                        }
                    }

                    @Override
                    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                        if (!ActivityRingtoneView.this.isFinishing()) {
                            if (getResources().getBoolean(R.bool.analytics)) {
                                Tracker tracker = ((MobogemApp) getApplication()).getTracker();

                                tracker.setScreenName(ActivityRingtoneView.class.getName());
                                tracker.send(new HitBuilders.EventBuilder("Ads", "Interstitial dismissed download").build());

                                AppEventsLogger logger = AppEventsLogger.newLogger(ActivityRingtoneView.this, getString(R.string.facebook_app_id));
                                Bundle params = new Bundle();
                                params.putString("fb_description", "Interstitial dismissed download");
                                logger.logEvent("Ads", params);
                            }
                        }
                    }

                    @Override
                    public void onInterstitialClicked(MoPubInterstitial interstitial) {
                        if (!ActivityRingtoneView.this.isFinishing()) {
                            if (getResources().getBoolean(R.bool.analytics)) {
                                Tracker tracker = ((MobogemApp) getApplication()).getTracker();

                                tracker.setScreenName(ActivityRingtoneView.class.getName());
                                tracker.send(new HitBuilders.EventBuilder("Ads", "Interstitial clicked download").build());

                                AppEventsLogger logger = AppEventsLogger.newLogger(ActivityRingtoneView.this, getString(R.string.facebook_app_id));
                                Bundle params = new Bundle();
                                params.putString("fb_description", "Interstitial clicked download");
                                logger.logEvent("Ads", params);

                                Bundle bundle = new Bundle();
                                bundle.putString("Activity", ActivityRingtoneView.class.getName());
                                bundle.putString("Event", "Interstitial clicked download");
                                FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("RingtoneInterstitialClick", bundle);
                            }
                        }
                    }
                });

                // Same analytics pattern as the download ad, but built from a separate ad unit
                // string and with events tagged "set as". prepareSetAs is the one that shows it.
                setAsInterstitial = new MoPubInterstitial(this, getString(R.string.mopub_interstitial_set_as));
                setAsInterstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                    @Override
                    public void onInterstitialShown(MoPubInterstitial interstitial) {
                        if (!ActivityRingtoneView.this.isFinishing()) {
                            if (getResources().getBoolean(R.bool.analytics)) {
                                Tracker tracker = ((MobogemApp) getApplication()).getTracker();

                                tracker.setScreenName(ActivityRingtoneView.class.getName());
                                tracker.send(new HitBuilders.EventBuilder("Ads", "Interstitial shown set as").build());

                                AppEventsLogger logger = AppEventsLogger.newLogger(ActivityRingtoneView.this, getString(R.string.facebook_app_id));
                                Bundle params = new Bundle();
                                params.putString("fb_description", "Interstitial shown set as");
                                logger.logEvent("Ads", params);
                            }
                        }
                    }

                    @Override
                    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                        if (!ActivityRingtoneView.this.isFinishing()) {
                            if (getResources().getBoolean(R.bool.analytics)) {
                                Tracker tracker = ((MobogemApp) getApplication()).getTracker();

                                tracker.setScreenName(ActivityRingtoneView.class.getName());
                                tracker.send(new HitBuilders.EventBuilder("Ads", "Interstitial loaded set as").build());

                                AppEventsLogger logger = AppEventsLogger.newLogger(ActivityRingtoneView.this, getString(R.string.facebook_app_id));
                                Bundle params = new Bundle();
                                params.putString("fb_description", "Interstitial loaded set as");
                                logger.logEvent("Ads", params);
                            }
                        }
                    }

                    @Override
                    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                        if (!ActivityRingtoneView.this.isFinishing()) {
                            if (getResources().getBoolean(R.bool.analytics)) {
                                Tracker tracker = ((MobogemApp) getApplication()).getTracker();

                                tracker.setScreenName(ActivityRingtoneView.class.getName());
                                tracker.send(new HitBuilders.EventBuilder("Ads", "Interstitial failed set as").build());

                                AppEventsLogger logger = AppEventsLogger.newLogger(ActivityRingtoneView.this, getString(R.string.facebook_app_id));
                                Bundle params = new Bundle();
                                params.putString("fb_description", "Interstitial failed set as");
                                logger.logEvent("Ads", params);
                            }
                        }
                    }

                    @Override
                    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                        if (!ActivityRingtoneView.this.isFinishing()) {
                            if (getResources().getBoolean(R.bool.analytics)) {
                                Tracker tracker = ((MobogemApp) getApplication()).getTracker();

                                tracker.setScreenName(ActivityRingtoneView.class.getName());
                                tracker.send(new HitBuilders.EventBuilder("Ads", "Interstitial dismissed set as").build());

                                AppEventsLogger logger = AppEventsLogger.newLogger(ActivityRingtoneView.this, getString(R.string.facebook_app_id));
                                Bundle params = new Bundle();
                                params.putString("fb_description", "Interstitial dismissed set as");
                                logger.logEvent("Ads", params);
                            }
                        }
                    }

                    @Override
                    public void onInterstitialClicked(MoPubInterstitial interstitial) {
                        if (!ActivityRingtoneView.this.isFinishing()) {
                            if (getResources().getBoolean(R.bool.analytics)) {
                                Tracker tracker = ((MobogemApp) getApplication()).getTracker();

                                tracker.setScreenName(ActivityRingtoneView.class.getName());
                                tracker.send(new HitBuilders.EventBuilder("Ads", "Interstitial clicked set as").build());

                                AppEventsLogger logger = AppEventsLogger.newLogger(ActivityRingtoneView.this, getString(R.string.facebook_app_id));
                                Bundle params = new Bundle();
                                params.putString("fb_description", "Interstitial clicked set as");
                                logger.logEvent("Ads", params);

                                Bundle bundle = new Bundle();
                                bundle.putString("Activity", ActivityRingtoneView.class.getName());
                                bundle.putString("Event", "Interstitial clicked set as");
                                FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("RingtoneInterstitialClick", bundle);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * The three "more by" items are titled with the action_moreBy string followed by the
     * ringtone's category, artist or user name. This reads the ringtone field, which onCreate has
     * set by the time the menu is built.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ringtone_view, menu);

        menu.findItem(R.id.action_more_categoty).setTitle(getString(R.string.action_moreBy) +
                " " + ringtone.getCategory_name());
        menu.findItem(R.id.action_more_artist).setTitle(getString(R.string.action_moreBy) +
                " " + ringtone.getArtist());
        menu.findItem(R.id.action_more_user).setTitle(getString(R.string.action_moreBy) +
                " " + ringtone.getUser_name());

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Submitting a search opens ActivityRingtonesSearch with the query in the "search" extra,
        // using new-task, no-animation and clear-top flags. onQueryTextChange returns true, so
        // typing alone starts nothing.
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
                Intent myIntent = new Intent(getApplicationContext(), ActivityRingtonesSearch.class);
                myIntent.putExtra("search", query);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntent);
                return true;
            }
        });
        return true;
    }

    /**
     * Each known item starts its action, and then every item, handled or not, is still passed on
     * to the superclass, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation finishes the activity, running the shared-element exit transition
                // where the platform supports one, instead of going to a parent activity.
                ActivityCompat.finishAfterTransition(this);
                break;

            case R.id.action_more_categoty: {
                Intent intent = new Intent(getApplicationContext(), ActivityRingtonesCategory.class);
                // The category screen gets a new str_category built from only this ringtone's
                // category name, with id 0 and the flag string as given.
                intent.putExtra("str_category", new str_category(0, ringtone.getCategory_name(), "y"));
                startActivity(intent);
                break;
            }

            case R.id.action_more_artist: {
                Intent intent = new Intent(getApplicationContext(), ActivityRingtonesMore.class);
                intent.putExtra("artist", ringtone.getArtist());
                startActivity(intent);
                break;
            }

            case R.id.action_more_user: {
                Intent intent = new Intent(getApplicationContext(), ActivityRingtonesMore.class);
                intent.putExtra("user_name", ringtone.getUser_name());
                startActivity(intent);
                break;
            }

            case R.id.action_report: {
                // Reset to the preselected item 0 every time the dialog opens.
                reportReason = 0;

                // Single-choice report dialog with item 0 preselected. OK sends reportReason plus
                // one, so picking the third item (which = 2) sends reason 3, and OK with no tap
                // sends 1. Cancel does nothing.
                new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                        .setTitle(R.string.action_report)
                        .setSingleChoiceItems(getResources().getStringArray(R.array.dialog_report_list), 0,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        reportReason = which;
                                    }
                                })
                        .setPositiveButton(getResources().getString(R.string.context_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                reportRingtone(reportReason + 1);
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.context_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
                break;
            }

            case R.id.action_rate:
                showRateDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // onCreate builds both interstitials under the same ad-free check, so they are null when the
        // user was ad-free then, even if the trial has ended since. If the user has become ad-free
        // since then, isAdFree destroys them instead. Each resume asks both to load, so an ad can
        // be ready for the next download or set-as.
        if (!isAdFree() && downloadInterstitial != null) {
            downloadInterstitial.load();
            setAsInterstitial.load();
        }

        super.onResume();
    }

    @Override
    protected void onStart() {
        // Analytics start reporting and the screen view are sent before super.onStart, and only
        // when the analytics flag resource is true.
        if (getResources().getBoolean(R.bool.analytics)) {
            GoogleAnalytics.getInstance(getBaseContext()).reportActivityStart(this);
            Tracker tracker = ((MobogemApp) getApplication()).getTracker();
            tracker.setScreenName(getClass().getName());
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Matches the start report in onStart, under the same analytics flag.
        if (getResources().getBoolean(R.bool.analytics)) {
            GoogleAnalytics.getInstance(getBaseContext()).reportActivityStop(this);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Clearing the flag, releasing the player and destroying both ads frees what this screen
        // owns. Worker threads that are still running check isFinishing before they touch the
        // player or the UI.
        isLoading = false;

        if (player != null) {
            player.release();
        }

        if (downloadInterstitial != null) {
            downloadInterstitial.destroy();
            downloadInterstitial = null;
        }

        if (setAsInterstitial != null) {
            setAsInterstitial.destroy();
            setAsInterstitial = null;
        }

        super.onDestroy();
    }

    //region trial
    private boolean isAdFree() {
        // The user is ad-free when the premium flag is set or when trial_expired, stored in epoch
        // seconds, is later than now in seconds. For example, a stored value 3600 seconds ahead of
        // now gives one more hour without ads, and the default 0 never counts as a trial. As a
        // side effect, an ad-free result destroys both interstitials and sets them to null.
        boolean ret  = false;
        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        boolean bPrem = settings.getBoolean("ad_premium", false);
        long lTrial = settings.getLong("trial_expired", 0);
        long tsLong = System.currentTimeMillis() / 1000;
        Log.i("isHideAd", "isPremium = " + bPrem + " isTrial = " + (lTrial > tsLong));
        if ((bPrem) || (lTrial > tsLong))
        {
            if (downloadInterstitial != null) {
                downloadInterstitial.destroy();
                downloadInterstitial = null;
            }

            if (setAsInterstitial != null) {
                setAsInterstitial.destroy();
                setAsInterstitial = null;
            }

            ret = true;
        }
        return ret;
    }
    //endregion

    //region download functions

    private void downloadRingtone(final str_ringtone ringtone) {
        // Shows a non-cancelable progress dialog whose Cancel button calls downloader.cancel, then
        // runs the download on a new thread. Progress and completion are posted to kbText so the
        // views change on the main thread. A null result shows the error toast. A result with a
        // path is scanned, stored in the database, relabeled and logged.
        if (!isFinishing()) {
            View customView = View.inflate(this, R.layout.dialog_download, null);

            final TextView kbText      = (TextView) customView.findViewById(R.id.DIALOG_PROGRESS_KB);
            final TextView percentText = (TextView) customView.findViewById(R.id.DIALOG_PROGRESS_PERCENT);

            final ProgressBar dialogProgress = (ProgressBar) customView.findViewById(R.id.DIALOG_PROGRESS);

            Typeface lightTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

            kbText.setTypeface(lightTypeface);
            percentText.setTypeface(lightTypeface);

            kbText.setText(R.string.dialog_waitings);
            percentText.setText("0%");

            dialogProgress.setProgress(0);

            final RingtoneDownloader downloader = new RingtoneDownloader(getApplicationContext());

            final AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                    .setTitle(R.string.dialog_download)
                    .setCancelable(false)
                    .setView(customView)
                    .setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            downloader.cancel();
                        }
                    })
                    .show();

            new Thread() {
                @Override
                public void run() {
                    final str_ringtone download = downloader.downloadRingtone(ringtone, getApplicationContext(),
                            new RingtoneDownloader.DownloadListener() {
                                @Override
                                public void onProgress(final int progress, final int total) {
                                    kbText.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!ActivityRingtoneView.this.isFinishing()) {
                                                // Percent is computed in double and then truncated.
                                                // For example, 51200 of 204800 bytes gives 100.0 /
                                                // 204800 * 51200 = 25, shown as "25%". The byte
                                                // counts are divided by 1024 with integer division,
                                                // so the label shows 50 of 200.
                                                int nPercent = (int) (100.00 / total * progress);

                                                kbText.setText(getString(R.string.progress,
                                                        String.valueOf(progress / 1024), String.valueOf(total / 1024)));

                                                percentText.setText(nPercent + "%");
                                                dialogProgress.setProgress(nPercent);
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onComplete() {
                                    // Dismissal is posted only while the activity is alive, so a
                                    // finished activity's dialog is not touched from this thread.
                                    if (!ActivityRingtoneView.this.isFinishing()) {
                                        kbText.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialog.dismiss();
                                            }
                                        });
                                    }
                                }
                            });

                    // Only a null result gets the error toast. A result whose download path is
                    // null gets no toast, no database record and no label change.
                    if (download != null) {
                        if (download.getDownloadPath() != null) {
                            try {
                                mediaScanner = new MediaScannerConnection(getApplicationContext(),
                                        new MediaScannerConnection.MediaScannerConnectionClient() {
                                            @Override
                                            public void onMediaScannerConnected() {
                                                if (!mediaScanner.isConnected()) {
                                                    mediaScanner.connect();
                                                } else {
                                                    mediaScanner.scanFile(download.getDownloadPath(), "audio/*");
                                                }
                                            }

                                            @Override
                                            public void onScanCompleted(String path, Uri uri) {
                                                if (path.equals(download.getDownloadPath())) {
                                                    mediaScanner.disconnect();
                                                }
                                            }
                                        });

                                mediaScanner.connect();

                            } catch (Exception error) {
                                Log.e(getClass().getName(), error.getMessage());
                            }

                            // After this call, getDownload returns the ringtone, so the next
                            // button tap goes to set-as.
                            ActivityRingtones.dataHelper.addDownload(download);

                            // The label is changed through handler because this code runs on the
                            // download thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    downloadText.setText(R.string.ringtone_set_as);
                                    downloadText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_adjust_white_24dp, 0, 0, 0);
                                }
                            });

                            // Logged on the worker thread after the record is stored, under the
                            // same analytics flag as elsewhere.
                            if (getResources().getBoolean(R.bool.analytics)) {
                                Tracker tracker = ((MobogemApp) getApplication()).getTracker();

                                tracker.setScreenName(ActivityRingtoneView.class.getName());
                                tracker.send(new HitBuilders.EventBuilder("Ringtone", "Ringtone download").build());

                                AppEventsLogger logger = AppEventsLogger.newLogger(ActivityRingtoneView.this, getString(R.string.facebook_app_id));
                                Bundle params = new Bundle();
                                params.putString("fb_description", "Ringtone download");
                                logger.logEvent("Ringtone", params);

                                Bundle bundle = new Bundle();
                                bundle.putString("Activity", ActivityRingtoneView.class.getName());
                                FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("RingtoneDownload", bundle);
                            }
                        }
                    } else {
                        handler.post(showErrorToast);
                    }
                }
            }.start();
        }
    }

    /**
     * Set-as goes through its gates in order. On API 23 and up it needs system write-settings
     * access, and the result comes back through onActivityResult. Then it needs storage
     * permission, which comes back through onRequestPermissionsResult. Then an optional
     * interstitial with a 3000 ms wait, and finally the dialog. Each gate returns early and is
     * entered again from its result callback.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void prepareSetAs() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS), requestWriteSettings);
                return;
            }
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestSetAs);
            return;
        }

        int delay = 0;
        if (setAsInterstitial != null && setAsInterstitial.isReady()) {
            setAsInterstitial.show();
            delay = 3000;
        }

        // The download record is read from the database when the runnable runs, and the dialog is
        // skipped if the activity finished during the delay, so no dialog is shown on a window
        // that is going away.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!ActivityRingtoneView.this.isFinishing()) {
                    str_ringtone download = ActivityRingtones.dataHelper.getDownload(ringtone);
                    showSetAsDialog(download);
                }
            }
        }, delay);
    }

    private void showSetAsDialog(final str_ringtone download) {
        if (!isFinishing()) {
            // The record's stored path is used for both the file and the media URI. File.length
            // gives 0 when no file exists at that path.
            final String downloadPath = download.getDownloadPath();
            final File downloadFile = new File(downloadPath);
            long fileSize = downloadFile.length();

            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, downloadPath);
            values.put(MediaStore.MediaColumns.TITLE, download.getTitle());
            values.put(MediaStore.MediaColumns.SIZE, fileSize);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            values.put(MediaStore.Audio.Media.ARTIST, download.getArtist());
            values.put(MediaStore.Audio.Media.DURATION, 1111);

            // Reset so that it matches item 0, which the dialog preselects. OK with no tap
            // therefore sets a ringtone.
            setAsType = 0;

            new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                    .setTitle(R.string.dialog_title_set_ringtone_as)
                    .setSingleChoiceItems(new String[] {getResources().getString(R.string.set_type_ringtone),
                                    getResources().getString(R.string.set_type_notification),
                                    getResources().getString(R.string.set_type_alarm),
                                    getResources().getString(R.string.set_type_contact)}, 0,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setAsType = which;
                                }
                            })
                    .setPositiveButton(getResources().getString(R.string.context_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (setAsType == 1) {
                                values.put(MediaStore.Audio.Media.IS_ALARM, false);
                                values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                                values.put(MediaStore.Audio.Media.IS_MUSIC, true);
                                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                            } else if (setAsType == 2) {
                                values.put(MediaStore.Audio.Media.IS_ALARM, true);
                                values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                                values.put(MediaStore.Audio.Media.IS_MUSIC, true);
                                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                            } else if (setAsType == 0) {
                                values.put(MediaStore.Audio.Media.IS_ALARM, false);
                                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                                values.put(MediaStore.Audio.Media.IS_MUSIC, true);
                                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                            } else {
                                values.put(MediaStore.Audio.Media.IS_ALARM, false);
                                values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                                values.put(MediaStore.Audio.Media.IS_MUSIC, true);
                                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                            }

                            // The media URI of the downloaded file is also returned as the
                            // activity result data, for a caller that started this screen for a
                            // result.
                            Uri mUri = BitmapUtils.getMediaUri(getApplicationContext(), downloadFile);
                            ActivityRingtoneView.this.setResult(RESULT_OK, new Intent().setData(mUri));

                            // The label of the chosen type is kept only for the analytics event
                            // text at the end.
                            String typeText = "";
                            // Types 0, 1 and 2 set the system default ringtone, notification or
                            // alarm URI and show a toast reading artist, a dash and the title,
                            // followed by the type's message. Any other type opens
                            // ChooseContactActivity with ACTION_EDIT and the media URI. A failure
                            // to open it is only logged, and the type label is still set.
                            if (setAsType == 1) {
                                RingtoneManager.setActualDefaultRingtoneUri(ActivityRingtoneView.this,
                                        RingtoneManager.TYPE_NOTIFICATION, mUri);

                                Toast.makeText(getApplicationContext(),
                                        download.getArtist() + " - " + download.getTitle() + " " + getString(R.string.toast_notification),
                                        Toast.LENGTH_SHORT).show();

                                typeText = getResources().getString(R.string.set_type_notification);

                            } else if (setAsType == 2) {
                                RingtoneManager.setActualDefaultRingtoneUri(ActivityRingtoneView.this,
                                        RingtoneManager.TYPE_ALARM, mUri);

                                Toast.makeText(getApplicationContext(),
                                        download.getArtist() + " - " + download.getTitle() + " " + getString(R.string.toast_alarm),
                                        Toast.LENGTH_SHORT).show();

                                typeText = getResources().getString(R.string.set_type_alarm);

                            } else if (setAsType == 0) {
                                RingtoneManager.setActualDefaultRingtoneUri(ActivityRingtoneView.this,
                                        RingtoneManager.TYPE_RINGTONE, mUri);

                                Toast.makeText(getApplicationContext(),
                                        download.getArtist() + " - " + download.getTitle() + " " + getString(R.string.toast_ringtone),
                                        Toast.LENGTH_SHORT).show();

                                typeText = getResources().getString(R.string.set_type_ringtone);

                            } else {
                                try {
                                    Intent intent = new Intent(getApplicationContext(), ChooseContactActivity.class);
                                    intent.setAction(Intent.ACTION_EDIT);
                                    intent.setData(mUri);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    Log.e("Ringdroid", "Couldn't open Choose Contact window");
                                }

                                typeText = getResources().getString(R.string.set_type_contact);
                            }

                            // The event text joins a fixed prefix with the chosen type's label, so
                            // each type gets its own event name in the two trackers that take
                            // text. Firebase gets one event name for all types.
                            if (getResources().getBoolean(R.bool.analytics)) {
                                Tracker tracker = ((MobogemApp) getApplication()).getTracker();

                                tracker.setScreenName(ActivityRingtoneView.class.getName());
                                tracker.send(new HitBuilders.EventBuilder("Ringtone", "Ringtone set as " + typeText).build());

                                AppEventsLogger logger = AppEventsLogger.newLogger(ActivityRingtoneView.this, getString(R.string.facebook_app_id));
                                Bundle params = new Bundle();
                                params.putString("fb_description", "Ringtone set as " + typeText);
                                logger.logEvent("Ringtone", params);

                                Bundle bundle = new Bundle();
                                bundle.putString("Activity", ActivityRingtoneView.class.getName());
                                FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("RingtoneSetAs", bundle);
                            }
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.context_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
    }

    //endregion

    //region report functions

    private void reportRingtone(final int reason) {
        // Runs on the thread pool executor, so it does not wait behind other AsyncTasks. Success
        // is coded as 0 when the server's isResponse is true. A false response or any exception
        // gives 1. onPostExecute shows the matching toast only while the activity is alive.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progressDialog = new ProgressDialog(ActivityRingtoneView.this, R.style.AlertDialogTheme);
                progressDialog.setMessage(getString(R.string.footer_loading));
                progressDialog.show();
            }

            @Override
            protected Integer doInBackground(Void... voids) {
                try {
                    return new ApiClient()
                            .reportRingtone(ringtone.getId(), reason, getApplicationContext())
                            .isResponse() ? 0 : 1;

                } catch (Exception error) {
                    error.printStackTrace();
                    return 1;
                }
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);

                if (!isFinishing()) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    switch (integer) {
                        case 0:
                            Toast.makeText(ActivityRingtoneView.this.getApplicationContext(),
                                    R.string.toast_report_ringtone, Toast.LENGTH_SHORT).show();
                            break;
                        case 1:
                            Toast.makeText(ActivityRingtoneView.this.getApplicationContext(),
                                    R.string.error_internet, Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //endregion

    //region rate functions

    private void rateRingtone(final str_ringtone ringtone, final float rate) {
        // Same flow as reportRingtone, but it sends the rating value. On failure it shows the
        // network error and opens the rate dialog again, so the user can retry until it succeeds
        // or they cancel.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progressDialog = new ProgressDialog(ActivityRingtoneView.this, R.style.AlertDialogTheme);
                progressDialog.setMessage(getString(R.string.footer_loading));
                progressDialog.show();
            }

            @Override
            protected Integer doInBackground(Void... voids) {
                try {
                    return new ApiClient()
                            .rateRingtone(ringtone.getId(), rate, getApplicationContext())
                            .isResponse() ? 0 : 1;

                } catch (Exception error) {
                    error.printStackTrace();
                    return 1;
                }
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);

                if (!isFinishing()) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    switch (integer) {
                        case 0:
                            Toast.makeText(ActivityRingtoneView.this.getApplicationContext(),
                                    R.string.toast_rate_ringtone, Toast.LENGTH_SHORT).show();
                            break;

                        case 1:
                            Toast.makeText(ActivityRingtoneView.this.getApplicationContext(),
                                    R.string.error_internet, Toast.LENGTH_SHORT).show();

                            // Reopening the dialog starts a new rating bar, so the user picks the
                            // stars again rather than having the failed value kept.
                            showRateDialog();
                            break;
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Needs storage permission before downloading. If the permission is missing, it asks with
     * requestDownload, and a grant calls this method again. When a download interstitial is ready it
     * is shown first and the download starts 3000 ms later. Otherwise the download is posted with
     * no delay.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void startDownload() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            // The result arrives in onRequestPermissionsResult under requestDownload.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestDownload);
            return;
        }

        int delay = 0;
        if (downloadInterstitial != null && downloadInterstitial.isReady()) {
            downloadInterstitial.show();
            delay = 3000;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                downloadRingtone(ringtone);
            }
        }, delay);
    }

    //endregion

    //region preview functions

    @TargetApi(Build.VERSION_CODES.M)
    private void togglePreview() {
        // The preview needs storage permission, because it may read a downloaded file or save a
        // preview under external storage. A grant comes back through onRequestPermissionsResult
        // and calls this method again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestPreview);
            return;
        }

        // Read on the main thread before the branch, and captured as final for the worker thread.
        // A downloaded file is played from its path, and anything else is fetched as a preview.
        final str_ringtone download = ActivityRingtones.dataHelper.getDownload(ringtone);

        // An unreleased player, or a load still in progress, means only play/pause is toggled.
        // During a load that toggle acts on the player before its file is ready.
        if ((player != null && !player.isReleased()) || isLoading) {
            if (player != null) {
                if (!player.isPlaying()) {
                    player.play();
                    playButton.setImageResource(R.drawable.button_pause);
                } else {
                    player.pause();
                    playButton.setImageResource(R.drawable.button_play);
                }
            }
        } else {
            // Set before the thread starts, so a second quick tap goes to the toggle branch
            // instead of starting a second load.
            isLoading = true;

            // The spinner is shown only when the sound must come from the network. A file already
            // on disk loads without it.
            if (download == null) {
                progressBar.setIndeterminate(true);
            }

            new Thread() {
                @Override
                public void run() {
                    String previewPath = null;

                    if (download != null) {
                        previewPath = download.getDownloadPath();
                    }

                    try {
                        if (previewPath == null) {
                            RingtoneDownloader downloader = new RingtoneDownloader(getApplicationContext());
                            boolean downloadResult = downloader.previewRingtone(ringtone, getApplicationContext());

                            if (downloadResult) {
                                // The preview is expected under external storage at Android/data,
                                // then the package name, then preview/preview.dat. That is the
                                // path given to the player after previewRingtone reports success.
                                File previewDir = new File(Environment.getExternalStorageDirectory()
                                        .getPath() + "/Android/data/" + getPackageName() + "/preview/");

                                File mediaFile = new File(previewDir.getPath(), "preview.dat");

                                // The player is not loaded or started once the activity is
                                // finishing, because onDestroy releases it.
                                if (!ActivityRingtoneView.this.isFinishing()) {
                                    player.load(mediaFile.getPath());
                                }
                            } else {
                                isLoading = false;
                                handler.post(showErrorToast);
                                handler.post(resetPlayerRunnable);
                            }
                        } else {
                            player.load(previewPath);
                        }

                        if (!ActivityRingtoneView.this.isFinishing()) {
                            player.play();
                        }
                    } catch (Exception error) {
                        error.printStackTrace();

                        // The flag is cleared here on the worker thread, so the next tap after a
                        // failure starts a new load. The UI reset is posted to the main thread.
                        isLoading = false;

                        handler.post(showErrorToast);
                        handler.post(resetPlayerRunnable);
                    }
                }
            }.start();

            // The pause icon is shown at once on the main thread, before the worker thread has
            // loaded anything, so the tap has visible feedback.
            playButton.setImageResource(R.drawable.button_pause);
        }
    }

    //endregion

    //region Permission request listener

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each case looks for the storage permission in the result arrays and stops at the first
        // match. A grant calls again the method that asked, and a denial does nothing. An empty
        // result, for example from an interrupted request, matches nothing and is ignored.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case requestDownload: {
                for (int i = 0; i < permissions.length; i++) {
                    if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            startDownload();
                        }
                        break;
                    }
                }
                break;
            }

            case requestPreview: {
                for (int i = 0; i < permissions.length; i++) {
                    if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            togglePreview();
                        }
                        break;
                    }
                }
                break;
            }

            case requestSetAs: {
                for (int i = 0; i < permissions.length; i++) {
                    if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            prepareSetAs();
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The settings screen's result code is not read. Write access is checked again with
        // canWrite, and only a granted state continues set-as, which then moves on to the storage
        // permission check.
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case requestWriteSettings: {
                if (Settings.System.canWrite(this)) {
                    prepareSetAs();
                }
                break;
            }
        }
    }

    //endregion

    private void showRateDialog() {
        // The rating dialog uses its own AppCompatRatingBar view. Done sends the stars chosen, for
        // example 4.5, to rateRingtone, and Cancel closes the dialog without sending anything.
        View customView = View.inflate(this, R.layout.dialog_ringtone_rate, null);
        final AppCompatRatingBar customRating = (AppCompatRatingBar) customView.findViewById(R.id.DIALOG_RATE);

        new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle(R.string.dialog_rate_title)
                .setView(customView)
                .setPositiveButton(getString(R.string.dialog_rate_done), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rateRingtone(ringtone, customRating.getRating());
                    }
                })
                .setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }
}

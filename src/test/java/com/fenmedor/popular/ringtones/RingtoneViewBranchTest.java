/*
 * Checks the ringtone screen's failure and edge paths: a missing ringtone extra, a trial expiring
 * while the screen is open, previewing a file already downloaded, failed preview and download
 * fetches, cancelling a half-done download, and failed report and rate calls. It borrows setup and
 * helpers from RingtoneViewTest, so the shared static app, a fresh TestServer and a cleared
 * dataHelper are in place before each test. Most failures are forced by stopping the TestServer
 * after the screen opens, so the page loads but later calls are refused. Each test then waits for
 * the error toast whose text is ERROR.
 */
package com.fenmedor.popular.ringtones;

import static com.fenmedor.popular.ringtones.RingtoneViewTest.allowStorage;
import static com.fenmedor.popular.ringtones.RingtoneViewTest.app;
import static com.fenmedor.popular.ringtones.RingtoneViewTest.dialog;
import static com.fenmedor.popular.ringtones.RingtoneViewTest.image;
import static com.fenmedor.popular.ringtones.RingtoneViewTest.menu;
import static com.fenmedor.popular.ringtones.RingtoneViewTest.ok;
import static com.fenmedor.popular.ringtones.RingtoneViewTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.arch.lifecycle.Lifecycle;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenmedor.popular.ringtones.activity.ActivityRingtoneView;
import com.fenmedor.popular.ringtones.activity.ActivityRingtones;
import com.fenmedor.popular.ringtones.classes.str_ringtone;
import com.fenmedor.popular.ringtones.storage.ApiClient;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

/** The branches and error paths the ringtone screen's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneViewBranchTest {

    /**
     * Compared with the latest toast as a literal, so it must match the app's error text exactly.
     */
    static final String ERROR = "No internet connection. Check your connection and try again.";

    @Before
    public void setUp() throws Exception {
        RingtoneViewTest.startScreenTest();
    }

    @After
    public void tearDown() {
        TestServer.stop();
    }

    @Test
    public void closesWithoutRingtone() {
        // Android goes on to no other step after finish() in onCreate
        ActivityRingtoneView view = Robolectric.buildActivity(ActivityRingtoneView.class,
                new Intent(app, ActivityRingtoneView.class)).create().get();
        assertTrue(view.isFinishing());
    }

    @Test
    public void trialEndingWhileTheScreenIsOpenLetsItResume() throws Exception {
        SharedPreferences settings = app.getSharedPreferences("settings", 0);
        // trial_expired is held in epoch seconds. With now at 1,000,000 seconds, it is first set
        // to 1,003,600, an hour ahead, then to 999,999, just past.
        settings.edit().putLong("trial_expired", System.currentTimeMillis() / 1000 + 3600).commit();
        Intent intent = new Intent(app, ActivityRingtoneView.class).putExtra("str_ringtone", new ApiClient().fetchRingtone(1));
        ActivityController<ActivityRingtoneView> screen = Robolectric.buildActivity(ActivityRingtoneView.class, intent).setup();
        settings.edit().putLong("trial_expired", System.currentTimeMillis() / 1000 - 1).commit();

        // A pause and resume after expiry must leave the screen RESUMED rather than closing or
        // blocking it.
        screen.pause().resume();
        assertEquals(Lifecycle.State.RESUMED, screen.get().getLifecycle().getCurrentState());
    }

    @Test
    public void previewOfDownloadedRingtonePlaysItsOwnFile() throws Exception {
        allowStorage();
        // downloaded() writes a 3-byte file and records it, so the preview can come from that file
        // with no fetch.
        str_ringtone ringtone = RingtoneViewTest.downloaded(new ApiClient().fetchRingtone(1));
        // Registers a 3000 ms duration for the downloaded file's path, so the shadow media player
        // can prepare it. 3000 / 200 gives the progress maximum of 15.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ringtone.getDownloadPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ActivityRingtoneView view = open(ringtone);
        ProgressBar progress = view.findViewById(R.id.RINGTONE_PROGRESS);

        view.findViewById(R.id.RINGTONE_PLAY).performClick();
        TestServer.await(() -> progress.getMax() == 15);
        // No Android folder means the preview cache path under Android/data was never created, so
        // nothing was fetched.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Android").exists());
    }

    @Test
    public void failedPreviewFetchToastsAndResetsButton() throws Exception {
        allowStorage();
        ActivityRingtoneView view = open(new ApiClient().fetchRingtone(1));
        ImageView play = view.findViewById(R.id.RINGTONE_PLAY);
        // Stopped after the screen opened, so only the preview fetch fails.
        TestServer.stop();

        play.performClick();
        TestServer.await(() -> ERROR.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.button_play, image(play));
        // After the failure, the button shows the play icon again and the bar has left its
        // indeterminate loading state.
        assertFalse(((ProgressBar) view.findViewById(R.id.RINGTONE_PROGRESS)).isIndeterminate());
    }

    @Test
    public void cancelDropsPartialFileInSettingsFolder() throws Exception {
        allowStorage();
        ActivityRingtoneView view = open(new ApiClient().fetchRingtone(1));
        File folder = new File(Environment.getExternalStorageDirectory(), "Tones");
        // Points downloads at the Tones folder, so the partial file can be counted there.
        app.getSharedPreferences("settings", 0).edit().putString("r_cur_path", folder.getPath()).commit();
        // a server that sends half the file, then waits
        CountDownLatch hold = new CountDownLatch(1);
        // Port 0 takes any free port. The handler announces 32768 bytes but sends only 16384, then
        // blocks on the latch, so the download stays at 16384 / 32768 = 50%.
        HttpServer slow = HttpServer.create(new InetSocketAddress(0), 0);
        slow.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 32768);
            OutputStream out = ex.getResponseBody();
            out.write(new byte[16384]);
            out.flush();
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
            out.write(new byte[16384]);
            out.close();
        });
        slow.start();
        // Assigning the static baseUrl sends this screen's download to the slow server instead of
        // TestServer.
        ApiClient.baseUrl = "http://127.0.0.1:" + slow.getAddress().getPort() + "/";
        view.findViewById(R.id.RINGTONE_DOWNLOAD_BTN).performClick();
        RingtoneViewTest.idle();
        AlertDialog progress = dialog();
        TextView percent = progress.findViewById(R.id.DIALOG_PROGRESS_PERCENT);
        TestServer.await(() -> percent.getText().toString().equals("50%"));
        // Exactly one file exists mid-download: the partial one.
        assertEquals(1, folder.list().length);

        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        RingtoneViewTest.idle();
        // Released only after the cancel, so the cancel happens while the transfer is still open.
        // The handler can then finish and the server can stop without hanging.
        hold.countDown();
        // Waits until the partial file has been deleted. The download is never recorded, and the
        // label stays "Download".
        TestServer.await(() -> folder.list().length == 0);
        slow.stop(0);
        assertTrue(ActivityRingtones.dataHelper.getDownloads().isEmpty());
        assertEquals("Download", ((TextView) view.findViewById(R.id.RINGTONE_DOWNLOAD)).getText().toString());
    }

    @Test
    public void failedDownloadToastsAndRecordsNothing() throws Exception {
        allowStorage();
        ActivityRingtoneView view = open(new ApiClient().fetchRingtone(1));
        TestServer.stop();

        view.findViewById(R.id.RINGTONE_DOWNLOAD_BTN).performClick();
        TestServer.await(() -> ERROR.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ActivityRingtones.dataHelper.getDownloads().isEmpty());
        assertEquals("Download", ((TextView) view.findViewById(R.id.RINGTONE_DOWNLOAD)).getText().toString());
    }

    @Test
    public void failedReportAndRateToastErrorAndRateAsksAgain() throws Exception {
        ActivityRingtoneView view = open(new ApiClient().fetchRingtone(1));
        TestServer.stop();

        menu(view, R.id.action_report);
        ok(dialog());
        TestServer.await(() -> ERROR.equals(ShadowToast.getTextOfLatestToast()));

        ShadowToast.reset();
        menu(view, R.id.action_rate);
        AlertDialog rate = dialog();
        ok(rate);
        TestServer.await(() -> ERROR.equals(ShadowToast.getTextOfLatestToast()));
        // A failed rating shows a new dialog, not the one just confirmed, and keeps it on screen
        // so the person can try again.
        assertNotSame(rate, dialog());
        assertTrue(dialog().isShowing());
    }
}

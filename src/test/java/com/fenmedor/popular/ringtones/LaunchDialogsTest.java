/*
 * Robolectric tests for the dialogs the main screen builds from the server's dialog settings, and
 * for the rate prompt that follows the splash. Most tests start the shared TestServer. One instead
 * runs ApiServer over a temporary folder holding its own dialogs.properties, to show what happens
 * when the server's version equals the installed one. AsyncTask work is run inline so that idling
 * the main looper is enough to settle every request, and TestServer is stopped after each test.
 */
package com.fenmedor.popular.ringtones;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fenmedor.popular.ringtones.activity.ActivityRingtones;
import com.fenmedor.popular.ringtones.storage.ApiClient;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import server.ApiServer;

/** The main screen's server dialogs (dialog.php) and the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class LaunchDialogsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // The checks run in the same order every time, so "no dialog" is known once the looper is idle
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        TestServer.stop();
    }

    private static void startMainScreen() {
        // setup() takes the screen through resume, and idling then lets the server checks finish
        // and any dialog appear.
        Robolectric.buildActivity(ActivityRingtones.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Support-library AlertDialog, unlike the framework AlertDialog the rate prompt uses.
     */
    private static android.support.v7.app.AlertDialog latestDialog() {
        return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(android.support.v7.app.AlertDialog dialog, int id) {
        // R.id.alertTitle is the support library's title view; android.R.id.message is the
        // framework's message view.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void newerVersionShowsUpdateDialogWithServerTextsAndOkOpensItsAddress() throws Exception {
        TestServer.start();
        startMainScreen();
        android.support.v7.app.AlertDialog dialog = latestDialog();
        // These texts come from TestServer's data, which offers a newer version than the installed
        // one.
        assertEquals("New version", text(dialog, R.id.alertTitle));
        assertEquals("Version 2 is out with faster search. Update now?", text(dialog, android.R.id.message));
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // OK starts ACTION_VIEW on the store entry for the app's own package.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("market://details?id=com.fenmedor.popular.ringtones", open.getDataString());
    }

    @Test
    public void atInstalledVersionOnlyTheNewAppNoticeShowsAndWithoutCancel() throws Exception {
        Path data = folder.getRoot().toPath();
        for (String file : new String[] {"categories.tsv", "ringtones.tsv"}) {
            // Categories and ringtones are copied unchanged so the main screen loads as usual;
            // only the dialog settings differ.
            Files.copy(Paths.get("stubs/server/data", file), data.resolve(file));
        }
        // update.versionCode=1 is the installed version, per the test name, so no update dialog is
        // expected. newapp sets btnCANCELvisible=false, so its negative button must be hidden.
        Files.write(data.resolve("dialogs.properties"), ("update.title=Same version\nupdate.versionCode=1\nupdate.btnOKtext=Update\n"
                + "newapp.title=Our new app\nnewapp.message=Try it\nnewapp.btnOKtext=Get it\nnewapp.btnCANCELtext=No\nnewapp.btnCANCELvisible=false\n").getBytes());
        // Port 0 lets the system pick a free port, which is then read back from the server's
        // address.
        HttpServer server = ApiServer.start(0, data);
        try {
            // baseUrl is static and points the app at this server. Because tasks run inline, every
            // request has finished before the server is stopped in finally.
            ApiClient.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/android/app/";
            startMainScreen();
        } finally {
            server.stop(0);
        }
        // Exactly one dialog in total, so the update dialog was not shown.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        android.support.v7.app.AlertDialog dialog = latestDialog();
        assertEquals("Our new app", text(dialog, R.id.alertTitle));
        assertEquals("Get it", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void splashCountsLaunchAndMainScreenAsksToRateOnceCriteriaAreMet() throws Exception {
        TestServer.start();
        // Three launches counted and the first one four days ago: this launch is the fourth
        RuntimeEnvironment.getApplication().getSharedPreferences("rate_prompt", 0).edit().putInt("launches", 3)
                .putLong("first_launch", System.currentTimeMillis() - 4 * 86400000L).commit();
        // commit() writes the preferences synchronously, so the splash reads the values set above;
        // 86400000 ms is one day.
        Robolectric.buildActivity(ActivitySplash.class, new Intent(Intent.ACTION_MAIN)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The splash itself started the main screen, and that started intent is used to build it.
        Robolectric.buildActivity(ActivityRingtones.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();

        // The rate prompt is a framework AlertDialog, so it is read through ShadowAlertDialog
        // rather than latestDialog().
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate this app", shadowOf(prompt).getTitle().toString());
    }
}

/*
 * Tests each user action on the ringtone screen against TestServer: showing details, playing the
 * preview, downloading after a storage grant, setting a downloaded file as a system sound or a
 * contact's tone, favourites, share, report, rate and opening the category. The static helpers
 * here are also used by RingtoneViewBranchTest. startScreenTest must run first, because it starts
 * the server, sets the shared app and clears the static dataHelper. Dialog and menu helpers flush
 * the main looper after acting, so the work they post has run before the next assertion.
 */
package com.fenmedor.popular.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.fenmedor.popular.ringtones.activity.ActivityRingtoneView;
import com.fenmedor.popular.ringtones.activity.ActivityRingtones;
import com.fenmedor.popular.ringtones.activity.ActivityRingtonesCategory;
import com.fenmedor.popular.ringtones.activity.ChooseContactActivity;
import com.fenmedor.popular.ringtones.classes.str_category;
import com.fenmedor.popular.ringtones.classes.str_ringtone;
import com.fenmedor.popular.ringtones.storage.ApiClient;
import com.fenmedor.popular.ringtones.storage.BitmapUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import server.ApiServer;

/** One test per job of the ringtone screen, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneViewTest {

    /**
     * Static so that RingtoneViewBranchTest's helpers share it; it is reset in startScreenTest for
     * every test.
     */
    static Application app;

    @Before
    public void setUp() throws Exception {
        startScreenTest();
    }

    static void startScreenTest() throws Exception {
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
        // Cleared so that a database left by an earlier test is not reused. Screens and
        // downloaded() create it again as needed.
        ActivityRingtones.dataHelper = null;
        // a device always has one; report and rate send it
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "1234abcd");
    }

    @After
    public void tearDown() {
        TestServer.stop();
    }

    static ActivityRingtoneView open(str_ringtone ringtone) {
        Intent intent = new Intent(app, ActivityRingtoneView.class).putExtra("str_ringtone", ringtone);
        return Robolectric.buildActivity(ActivityRingtoneView.class, intent).setup().get();
    }

    static void allowStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int image(ImageView view) {
        // Gives the resource id that the view's drawable was created from, so icons can be
        // compared by id.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static AlertDialog dialog() {
        // The most recently shown dialog, which is the one an action just opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Flushing the looper lets the work started by the button run before callers assert.
        idle();
    }

    static void menu(ActivityRingtoneView view, int id) {
        ((Toolbar) view.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** The person's answer on the system's "modify system settings" screen. */
    static void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package, which is what the system
        // screen's toggle changes.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Records the ringtone as downloaded to a file, as a finished download leaves it. */
    static str_ringtone downloaded(str_ringtone ringtone) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Love Riff.mp3");
        // Three bytes are enough: tests only need the file to exist at a known path.
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        ringtone.setDownloadPath(file.getPath());
        // Replaces the static database so that addDownload has one to write to. The screen then
        // reads this record and shows "Set as".
        ActivityRingtones.dataHelper = BitmapUtils.getDatabase(app, null);
        ActivityRingtones.dataHelper.addDownload(ringtone);
        return ringtone;
    }

    @Test
    public void showsDetailsWithColoursFromTitleLength() {
        ActivityRingtoneView view = open(new ApiClient().fetchRingtone(1));

        assertEquals("Love Riff", ((TextView) view.findViewById(R.id.ITEM_TITLE)).getText().toString());
        assertEquals("Rock", ((TextView) view.findViewById(R.id.ITEM_SUBTITLE)).getText().toString());
        assertEquals(4f, ((RatingBar) view.findViewById(R.id.ITEM_RATING)).getRating(), 0f);
        // "Love Riff" has 9 letters: pair 9
        assertEquals(R.drawable.ringtone_9, shadowOf(view.findViewById(R.id.ITEM_ICON).getBackground()).getCreatedFromResId());
        assertEquals(app.getResources().getColor(R.color.ringtone_9),
                ((ColorDrawable) view.findViewById(R.id.RINGTONE_BACKGROUND).getBackground()).getColor());
    }

    @Test
    public void previewFetchesPlaysAndPauses() throws Exception {
        allowStorage();
        File preview = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + app.getPackageName() + "/preview/preview.dat");
        // Registered before the click, so the shadow player finds a 3000 ms duration when the
        // fetched preview is prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(preview.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ActivityRingtoneView view = open(new ApiClient().fetchRingtone(1));
        ImageView play = view.findViewById(R.id.RINGTONE_PLAY);
        ProgressBar progress = view.findViewById(R.id.RINGTONE_PROGRESS);

        play.performClick();
        assertEquals(R.drawable.button_pause, image(play));
        // playing: progress counts 200 ms steps of the 3000 ms preview
        TestServer.await(() -> progress.getMax() == 15);
        // The fetched preview is written whole, at 16044 bytes, to the preview path.
        assertEquals(16044, preview.length());

        // The second tap pauses and the third plays again; the button icon tracks each state.
        play.performClick();
        assertEquals(R.drawable.button_play, image(play));
        play.performClick();
        assertEquals(R.drawable.button_pause, image(play));
    }

    @Test
    public void downloadAfterStorageGrantSavesRecordsAndTurnsToSetAs() throws Exception {
        str_ringtone ringtone = new ApiClient().fetchRingtone(1);
        ActivityRingtoneView view = open(ringtone);
        TextView label = view.findViewById(R.id.RINGTONE_DOWNLOAD);
        assertEquals("Download", label.getText().toString());

        // Storage is not yet granted, so this tap only requests the permission. The grant is then
        // made and its result delivered by hand.
        view.findViewById(R.id.RINGTONE_DOWNLOAD_BTN).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(view).getLastRequestedPermission();
        allowStorage();
        view.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        Dialog progress = dialog();
        TestServer.await(() -> label.getText().toString().equals("Set as"));

        // 16044 bytes shown as whole kilobytes: 16044 / 1024 is about 15.7, cut down to 15.
        assertEquals("15 KB of 15 KB", ((TextView) progress.findViewById(R.id.DIALOG_PROGRESS_KB)).getText().toString());
        assertEquals("100%", ((TextView) progress.findViewById(R.id.DIALOG_PROGRESS_PERCENT)).getText().toString());
        // After completion, the dialog is closed, the file is saved in the ringtones folder, and
        // its path is stored in the download record.
        assertFalse(progress.isShowing());
        File saved = new File(Environment.getExternalStorageDirectory(), "Popular Ringtones/ringtones/Love Riffmp3.mp3");
        assertEquals(16044, saved.length());
        assertEquals(saved.getPath(), ActivityRingtones.dataHelper.getDownload(ringtone).getDownloadPath());
    }

    @Test
    public void setAsMakesSystemDefaultsOrOpensContactChooser() throws Exception {
        allowStorage();
        str_ringtone ringtone = downloaded(new ApiClient().fetchRingtone(1));
        Uri file = Uri.fromFile(new File(ringtone.getDownloadPath()));
        // MODE_DEFAULT does not allow writing settings, so the first tap must ask for the
        // permission before offering any choice.
        writeSettings(AppOpsManager.MODE_DEFAULT); // as installed: not allowed
        ActivityRingtoneView view = open(ringtone);
        assertEquals("Set as", ((TextView) view.findViewById(R.id.RINGTONE_DOWNLOAD)).getText().toString());

        // the system asks for the right to change settings first; the person allows it
        view.findViewById(R.id.RINGTONE_DOWNLOAD_BTN).performClick();
        Intent settings = shadowOf(view).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Feeding RESULT_OK after allowing the permission makes the screen go on to show the
        // choice dialog itself. That is why the first loop pass does not tap.
        shadowOf(view).receiveResult(settings, ActivityRingtoneView.RESULT_OK, null);
        idle();

        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] toasts = {"your ringtone", "your notification sound", "your alarm"};
        // The choice has four rows: i 0 to 2 are ringtone, notification and alarm, matched to
        // types and toasts; i 3, the fourth row, opens the contact chooser.
        for (int i = 0; i <= 3; i++) {
            if (i > 0) {
                view.findViewById(R.id.RINGTONE_DOWNLOAD_BTN).performClick();
                idle();
            }
            AlertDialog choice = dialog();
            assertEquals(4, choice.getListView().getCount());
            choice.getListView().performItemClick(null, i, i);
            ok(choice);
            if (i < 3) {
                // Each system choice must make the downloaded file's URI the default for that
                // type. The toast reads artist, " - ", title, "is set as", then the target.
                assertEquals(file, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
                assertEquals("Iron Owls - Love Riff is set as " + toasts[i], ShadowToast.getTextOfLatestToast());
            }
        }
        Intent contact = shadowOf(app).getNextStartedActivity();
        assertEquals(ChooseContactActivity.class.getName(), contact.getComponent().getClassName());
        // The contact chooser receives the file's URI as its data.
        assertEquals(file, contact.getData());
    }

    @Test
    public void heartAddsAndRemovesFavourite() {
        str_ringtone ringtone = new ApiClient().fetchRingtone(1);
        ActivityRingtoneView view = open(ringtone);
        ImageView heart = view.findViewById(R.id.RINGTONE_FAVORITE);

        heart.performClick();
        assertEquals(1, ActivityRingtones.dataHelper.getFavorites().size());
        assertEquals(R.drawable.ic_favorite_white_24dp_red, image(heart));

        heart.performClick();
        // A second tap removes the record and restores the plain heart icon.
        assertNull(ActivityRingtones.dataHelper.getFavorite(ringtone));
        assertEquals(R.drawable.ic_favorite_white_24dp, image(heart));
    }

    @Test
    public void shareOpensChooserWithLink() {
        open(new ApiClient().fetchRingtone(1)).findViewById(R.id.RINGTONE_SHARE).performClick();

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the ringtone's link followed by the hashtags.
        assertEquals("http://ringtoneapp.example/r1 \n\n #RingtoneApp #Ringtones", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void reportSendsTheReasonShown() throws Exception {
        ActivityRingtoneView view = open(new ApiClient().fetchRingtone(3));
        menu(view, R.id.action_report);

        AlertDialog reasons = dialog();
        // The first reason is preselected, so OK without a choice sends it.
        assertEquals(0, reasons.getListView().getCheckedItemPosition());
        ok(reasons);
        TestServer.await(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Thank you, your report was sent", ShadowToast.getTextOfLatestToast());
        List<String> log = Files.readAllLines(ApiServer.REPORT_LOG);
        // The log is tab-separated. This takes the last line for id 3, and position 0 in the list
        // must be sent as reason=1.
        String last = log.stream().filter(l -> l.contains("\tid=3\t")).reduce((a, b) -> b).get();
        assertTrue(last, last.contains("\treason=1\t"));
    }

    @Test
    public void rateSendsTheStars() throws Exception {
        ActivityRingtoneView view = open(new ApiClient().fetchRingtone(1));
        menu(view, R.id.action_rate);

        AlertDialog rate = dialog();
        ((RatingBar) rate.findViewById(R.id.DIALOG_RATE)).setRating(5);
        ok(rate);
        TestServer.await(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Thank you for rating!", ShadowToast.getTextOfLatestToast());
        str_ringtone after = new ApiClient().fetchRingtone(1);
        // Ringtone 1 starts with 18 votes averaging 3.85. One 5-star vote gives 19 votes and (69.3
        // + 5) / 19 ≈ 3.91.
        assertEquals(19, after.getTotal_votes());
        assertEquals((3.85 * 18 + 5) / 19, after.getAvg_rating(), 0.005);
    }

    @Test
    public void moreByCategoryOpensTheCategory() {
        ActivityRingtoneView view = open(new ApiClient().fetchRingtone(1));
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // The menu title is built from the ringtone's category name.
        assertEquals("More from Rock", toolbar.getMenu().findItem(R.id.action_more_categoty).getTitle().toString());

        menu(view, R.id.action_more_categoty);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityRingtonesCategory.class.getName(), next.getComponent().getClassName());
        assertEquals("Rock", ((str_category) next.getSerializableExtra("str_category")).getCategory_name());
    }
}

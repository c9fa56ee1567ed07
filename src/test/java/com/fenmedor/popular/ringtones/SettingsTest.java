/*
 * Checks the settings screen: choosing the download folder in ActivitySettingsChooseFolder, and
 * the Help, About and feedback rows. openChooser opens settings, taps its folder row and builds
 * the chooser from the queued intent, so the chooser starts at the folder held in r_cur_path. A
 * folder accepted there is saved to preferences, returned as RESULT_OK to settings, and used by
 * RingtoneDownloader for later downloads. The chooser must refuse read-only folders and the system
 * root. ActivityRingtones.dataHelper is cleared before each test, and the TestServer rule serves
 * the ringtone the download test fetches.
 */
package com.fenmedor.popular.ringtones;

import static com.fenmedor.popular.ringtones.DrawerMenuTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.MailTo;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmedor.popular.ringtones.activity.ActivityRingtones;
import com.fenmedor.popular.ringtones.activity.ActivitySettings;
import com.fenmedor.popular.ringtones.activity.ActivitySettingsChooseFolder;
import com.fenmedor.popular.ringtones.activity.ActivityWebView;
import com.fenmedor.popular.ringtones.storage.ApiClient;
import com.fenmedor.popular.ringtones.storage.RingtoneDownloader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public final TestServer server = new TestServer();

    @Before
    public void setUp() throws Exception {
        ActivityRingtones.dataHelper = null;
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Inflates each row through the adapter and reads its ITEM_TITLE, so the titles match
            // what the list would draw.
            rows.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.ITEM_TITLE)).getText().toString());
        }
        return rows;
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Settings opened from the drawer, then its folder row tapped: the chooser built from the intent given. */
    private static Activity[] openChooser() {
        Activity main = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        Activity settings = Robolectric.buildActivity(ActivitySettings.class, DrawerMenuTest.open(main, 4)).setup().get();
        click((ListView) settings.findViewById(R.id.RINGTONES_LIST), 0);
        // Returns the settings screen and the chooser in that order. The settings screen is still
        // needed to receive the chooser's result.
        return new Activity[]{settings, Robolectric.buildActivity(ActivitySettingsChooseFolder.class, next()).setup().get()};
    }

    @Test
    public void chosenFolderIsStoredShownAndUsedByLaterDownloads() throws Exception {
        String ringtones = new RingtoneDownloader(RuntimeEnvironment.getApplication()).getRingtonesPath();
        // The unsorted names and the dot folder check that the chooser sorts its folders and hides
        // hidden ones.
        for (String name : new String[]{"b", "a", ".hidden"}) new File(ringtones, name).mkdirs();
        Activity[] screens = openChooser();
        ListView settingsRow = screens[0].findViewById(R.id.RINGTONES_LIST);
        assertTrue(rows(settingsRow).get(0).contains(ringtones));

        ActivitySettingsChooseFolder chooser = (ActivitySettingsChooseFolder) screens[1];
        ListView folders = chooser.findViewById(R.id.RINGTONES_LIST);
        assertEquals(ringtones, chooser.getSupportActionBar().getSubtitle());
        // Row 0 is always "Up one level", followed by the subfolders in name order.
        assertEquals(Arrays.asList("Up one level", "a", "b"), rows(folders));
        click(folders, 0);
        assertEquals(new File(ringtones).getParent(), chooser.getSupportActionBar().getSubtitle());
        assertEquals(Arrays.asList("Up one level", "ringtones"), rows(folders));
        // The taps enter "ringtones" (row 1), then "b" (row 2 after Up, a, b), so the subtitle
        // ends on the b folder.
        click(folders, 1);
        click(folders, 2);
        String chosen = new File(ringtones, "b").getAbsolutePath();
        assertEquals(chosen, chooser.getSupportActionBar().getSubtitle());

        shadowOf(chooser).clickMenuItem(R.id.action_accept);
        assertEquals(chosen, chooser.getSharedPreferences("settings", 0).getString("r_cur_path", null));
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // Delivers the chooser's RESULT_OK to settings by hand, so its folder row refreshes to the
        // chosen path.
        shadowOf(screens[0]).receiveResult(shadowOf(screens[0]).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(rows(settingsRow).get(0).contains(chosen));

        // The listener ignores progress, so the download in this test has no UI.
        RingtoneDownloader.DownloadListener quiet = new RingtoneDownloader.DownloadListener() {
            public void onProgress(int downloaded, int total) { }
            public void onComplete() { }
        };
        String path = new RingtoneDownloader(chooser).downloadRingtone(new ApiClient().fetchRingtone(1), chooser, quiet).getDownloadPath();
        // The file lands directly in the chosen folder, read from r_cur_path.
        assertEquals(chosen, new File(path).getParent());
    }

    @Test
    public void chooserRefusesReadOnlyFolderAndSystemRoot() {
        // /proc/sys is not writable, so accepting it must fail with a toast and leave the chooser
        // open.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putString("r_cur_path", "/proc/sys").commit();
        ActivitySettingsChooseFolder chooser = (ActivitySettingsChooseFolder) openChooser()[1];

        shadowOf(chooser).clickMenuItem(R.id.action_accept);
        assertEquals(chooser.getString(R.string.settings_folder_only_read), ShadowToast.getTextOfLatestToast());
        assertFalse(chooser.isFinishing());

        ListView folders = chooser.findViewById(R.id.RINGTONES_LIST);
        click(folders, 0);
        assertEquals("/proc", chooser.getSupportActionBar().getSubtitle());
        // Going up from /proc would reach the system root. That is refused with a toast, and the
        // chooser stays at /proc.
        click(folders, 0);
        assertEquals(chooser.getString(R.string.settings_folder_system), ShadowToast.getTextOfLatestToast());
        assertEquals("/proc", chooser.getSupportActionBar().getSubtitle());
        // Refused folders never overwrite the stored path.
        assertEquals("/proc/sys", chooser.getSharedPreferences("settings", 0).getString("r_cur_path", null));
    }

    @Test
    public void helpAndAboutOpenTheirPagesAndFeedbackMailsSupport() {
        Activity settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        ListView other = settings.findViewById(R.id.SETTINGS_OTHER_LIST);
        String[][] pages = {{"Help", "http://app-support.example/android/help.html"}, {"About", "http://app-support.example/android/about.html"}};
        for (int i = 0; i < 2; i++) {
            // Rows 0 and 2 are Help and About, each opening ActivityWebView with its title and
            // page URL. Row 1 is feedback.
            click(other, i * 2);
            ActivityWebView page = Robolectric.buildActivity(ActivityWebView.class, next()).setup().get();
            assertEquals(pages[i][0], page.getTitle().toString());
            assertEquals(pages[i][1], shadowOf((WebView) page.findViewById(R.id.WEB_VIEW)).getLastLoadedUrl());
        }

        click(other, 1);
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@company.example", MailTo.parse(mail.getDataString()).getTo());
        // Feedback builds a mailto SENDTO intent inside a chooser, with the subject "Feedback "
        // plus the app name.
        assertEquals("Feedback " + settings.getString(R.string.app_name), MailTo.parse(mail.getDataString()).getSubject());

        // Started with no intent data, the web page screen closes at once.
        assertTrue(Robolectric.buildActivity(ActivityWebView.class).setup().get().isFinishing());
    }
}

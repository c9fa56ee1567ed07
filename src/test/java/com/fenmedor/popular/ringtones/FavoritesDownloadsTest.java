/*
 * Robolectric tests for the favourites and downloads screens. Entries are written into the app's
 * RingtoneDatabase from ApiClient.fetchRingtone; per the assertions, ids 1 and 2 are titled Love
 * Riff and Steel Love. Each screen is then opened from settings through the drawer, the same way
 * the app navigates, and its list is read once loading has finished. Deleting goes through a row's
 * delete icon and the confirmation dialog, and is checked in both the list and the database.
 */
package com.fenmedor.popular.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.fenmedor.popular.ringtones.activity.ActivityDownloads;
import com.fenmedor.popular.ringtones.activity.ActivityFavorites;
import com.fenmedor.popular.ringtones.activity.ActivityRingtones;
import com.fenmedor.popular.ringtones.activity.ActivitySettings;
import com.fenmedor.popular.ringtones.classes.str_ringtone;
import com.fenmedor.popular.ringtones.storage.ApiClient;
import com.fenmedor.popular.ringtones.storage.BitmapUtils;
import com.fenmedor.popular.ringtones.storage.RingtoneDatabase;
import com.fenmedor.popular.ringtones.storage.RingtoneDownloader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoritesDownloadsTest {
    private RingtoneDatabase db;

    @Rule
    public final TestServer server = new TestServer();

    @Before
    public void setUp() throws Exception {
        ActivityRingtones.dataHelper = null;
        // The tests write favourites and downloads here before opening a screen, and read the same
        // database back afterwards.
        db = BitmapUtils.getDatabase(RuntimeEnvironment.getApplication(), null);
    }

    /** Opens a drawer screen from settings and waits until its list has loaded; returns the list. */
    private static RecyclerView openList(int drawerItem, Class<? extends Activity> screen) throws Exception {
        Activity settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        // The screen is built from the intent the drawer tap actually started, so it gets exactly
        // what the app passes.
        Activity activity = Robolectric.buildActivity(screen, DrawerMenuTest.open(settings, drawerItem)).setup().get();
        final RecyclerView list = activity.findViewById(R.id.RINGTONES_LIST);
        String loading = activity.getString(R.string.footer_loading);
        // The list loads asynchronously. Waiting until it shows something other than the loading
        // footer accepts either real rows or the empty footer.
        TestServer.await(() -> !titles(list).isEmpty() && !titles(list).contains(loading));
        return list;
    }

    /** The titles the list shows, or a footer's text. */
    private static List<String> titles(RecyclerView list) {
        // Idling first lets posted adapter updates lay out the children before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<>();
        // Only attached children are read, so only rows that are laid out count; the lists here
        // have at most two rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.ITEM_TITLE);
            // Footer rows have no ITEM_TITLE, so their FOOTER_TITLE is used instead; for example,
            // an empty list gives ["No ringtones here yet"].
            titles.add((title != null ? title : (TextView) list.getChildAt(i).findViewById(R.id.FOOTER_TITLE)).getText().toString());
        }
        return titles;
    }

    /** Taps the delete icon of a row and confirms. */
    private static void deleteRow(RecyclerView list, int row) {
        list.getChildAt(row).findViewById(R.id.ITEM_DELETE).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void favoritesListNewestFirstAndDeleteAsksThenRemoves() throws Exception {
        db.addFavorite(new ApiClient().fetchRingtone(1));
        // Waiting for the clock to reach a later whole second puts the two additions in different
        // seconds. That fixes newest-first order: Steel Love (id 2) comes above Love Riff (id 1).
        final long second = System.currentTimeMillis() / 1000;
        TestServer.await(() -> System.currentTimeMillis() / 1000 > second);
        db.addFavorite(new ApiClient().fetchRingtone(2));

        RecyclerView list = openList(1, ActivityFavorites.class);
        assertEquals(Arrays.asList("Steel Love", "Love Riff"), titles(list));

        list.getChildAt(0).findViewById(R.id.ITEM_DELETE).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling leaves both favourites in place.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(2, db.getFavorites().size());
        deleteRow(list, 0);
        assertEquals(Arrays.asList("Love Riff"), titles(list));
        // Row 0 was Steel Love, so the favourite left is Love Riff with id 1.
        assertEquals(1, db.getFavorites().get(0).getId());
        // Deleting the last row leaves the empty footer as the only child.
        deleteRow(list, 0);
        assertEquals(0, db.getFavorites().size());
        assertEquals(Arrays.asList("No ringtones here yet"), titles(list));
    }

    @Test
    public void downloadsListExistingFilesAndDeleteRemovesEntryAndFile() throws Exception {
        File folder = new File(new RingtoneDownloader(RuntimeEnvironment.getApplication()).getRingtonesPath());
        folder.mkdirs();
        // Only kept's file is created. gone's entry points at a file that doesn't exist, and the
        // screen lists only Love Riff.
        File kept = new File(folder, "Love Riffmp3.mp3"), gone = new File(folder, "Steel Lovemp3.mp3");
        assertTrue(kept.createNewFile());
        for (long id = 1; id <= 2; id++) {
            str_ringtone ringtone = new ApiClient().fetchRingtone(id);
            ringtone.setDownloadPath((id == 1 ? kept : gone).getAbsolutePath());
            db.addDownload(ringtone);
        }

        RecyclerView list = openList(2, ActivityDownloads.class);
        assertEquals(Arrays.asList("Love Riff"), titles(list));

        deleteRow(list, 0);
        // Confirming removes the file itself. getDownloads is then empty even though only one row
        // was deleted, so the entry whose file was missing does not remain either.
        assertFalse(kept.exists());
        assertEquals(0, db.getDownloads().size());
        assertEquals(Arrays.asList("No ringtones here yet"), titles(list));
    }
}

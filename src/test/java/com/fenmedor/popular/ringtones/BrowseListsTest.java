/*
 * Drives the secondary browsing screens under Robolectric with the TestServer rule: a category's
 * sort tabs, search results, a campaign list, and the lists of more ringtones by an artist or an
 * uploader. Lists are read through BrowseMainScreenTest's helpers. TestServer.await waits until
 * enough rows have arrived, and a simulated drag asks for the next page. The view type of a list's
 * last row tells the paging state, as the inline comments say: 2 is a loading row waiting for
 * more, 0 a ringtone after a short page ended the paging, and 6 the no-match row. Screens that
 * another screen starts are taken from Robolectric's record of started intents and built by the
 * test.
 */
package com.fenmedor.popular.ringtones;

import static com.fenmedor.popular.ringtones.BrowseMainScreenTest.lastType;
import static com.fenmedor.popular.ringtones.BrowseMainScreenTest.layout;
import static com.fenmedor.popular.ringtones.BrowseMainScreenTest.list;
import static com.fenmedor.popular.ringtones.BrowseMainScreenTest.page;
import static com.fenmedor.popular.ringtones.BrowseMainScreenTest.titles;
import static com.fenmedor.popular.ringtones.RingtoneViewTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenmedor.popular.ringtones.activity.ActivityRingtoneView;
import com.fenmedor.popular.ringtones.activity.ActivityRingtones;
import com.fenmedor.popular.ringtones.activity.ActivityRingtonesCategory;
import com.fenmedor.popular.ringtones.activity.ActivityRingtonesMore;
import com.fenmedor.popular.ringtones.activity.ActivityRingtonesSearch;
import com.fenmedor.popular.ringtones.classes.str_category;
import com.fenmedor.popular.ringtones.storage.ApiClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.TreeSet;

import server.ApiServer;

/** The category, search, campaign and more-by screens: their lists, paging and the intents they close on. */
@RunWith(RobolectricTestRunner.class)
public class BrowseListsTest {

    @Rule
    public final TestServer server = new TestServer();

    @Test
    public void categoryTabsListByDownloadsRatingAndDatePagingTwentyAtATime() throws Exception {
        // The category travels as a serializable str_category extra, and its name becomes the
        // screen title.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityRingtonesCategory.class).putExtra("str_category", new str_category(1, "Rock", "y"));
        Activity screen = Robolectric.buildActivity(ActivityRingtonesCategory.class, intent).setup().get();
        assertEquals("Rock", screen.getTitle().toString());
        ViewGroup tabs = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.PAGE_INDICATOR)).getChildAt(0);
        assertEquals("Top Rated", ((TextView) tabs.getChildAt(1)).getText().toString());
        ViewPager pager = screen.findViewById(R.id.PAGE_VIEW);
        RecyclerView downloads = list(page(pager, 0)), rating = list(page(pager, 1));
        // 20 rows on each of the first two tabs is one full page.
        TestServer.await(() -> titles(downloads).size() == 20 && titles(rating).size() == 20);
        // The first three titles of each tab show the order that tab's sort gives to the server's
        // rows.
        assertEquals(Arrays.asList("Love Rocket", "Wild Love", "Rust Crown"), titles(downloads).subList(0, 3));
        assertEquals(Arrays.asList("Love Engine", "Night Drive", "Red Amp"), titles(rating).subList(0, 3));
        assertEquals(2, lastType(downloads)); // a full page: the loading row waits for more
        // The date tab is selected first and its list read afterwards.
        pager.setCurrentItem(2);
        RecyclerView date = list(page(pager, 2));
        TestServer.await(() -> titles(date).size() == 20);
        assertEquals("Final Solo", titles(date).get(0));

        // Back on the downloads tab, so the drag reaches the list that is shown.
        pager.setCurrentItem(0);
        scroll(screen, downloads);
        // 26 = 20 from the first page plus 6 from the second; 6 is fewer than 20, so the paging
        // stops.
        TestServer.await(() -> titles(downloads).size() == 26);
        assertEquals(0, lastType(downloads)); // the short page ends the paging
    }

    @Test
    public void submittedSearchOpensTheSearchScreenWhichPagesItsResults() throws Exception {
        Activity main = Robolectric.buildActivity(ActivityRingtones.class).setup().get();
        // The main screen's search box only records the search screen's intent, which is then
        // built by hand.
        Intent search = submit(main, "love");
        assertEquals(ActivityRingtonesSearch.class.getName(), search.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(ActivityRingtonesSearch.class, search).setup().get();
        // The title is "Search " followed by the query.
        assertEquals("Search love", screen.getTitle().toString());
        RecyclerView results = screen.findViewById(R.id.RINGTONES_LIST);
        TestServer.await(() -> titles(results).size() == 20);
        scroll(screen, results);
        // The same 20 + 6 as in the category test; the last row is then a ringtone, not a loading
        // row.
        TestServer.await(() -> titles(results).size() == 26);
        assertEquals(0, lastType(results));

        // the other screens' search boxes open it the same way
        Intent category = new Intent(main, ActivityRingtonesCategory.class).putExtra("str_category", new str_category(2, "Pop", "y"));
        Activity[] others = {screen, Robolectric.buildActivity(ActivityRingtonesCategory.class, category).setup().get(),
                Robolectric.buildActivity(ActivityRingtonesMore.class, new Intent().putExtra("artist", "Mia Bell")).setup().get()};
        // The flags are checked through a mask, so other flags may also be set.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        assertEquals(flags, search.getFlags() & flags);
        // The search screen, a category screen and a more-by-artist screen must each start the
        // search with the query in the "search" extra.
        for (Activity other : others) {
            Intent again = submit(other, "rock");
            assertEquals("rock", again.getStringExtra("search"));
            assertEquals(flags, again.getFlags() & flags); // each flag added, none replacing the one before
        }
    }

    @Test
    public void searchWithoutMatchShowsNoResultAndWithoutTextCloses() throws Exception {
        // "zzz" is expected to match no row.
        Activity screen = Robolectric.buildActivity(ActivityRingtonesSearch.class, new Intent().putExtra("search", "zzz")).setup().get();
        RecyclerView results = screen.findViewById(R.id.RINGTONES_LIST);
        TestServer.await(() -> lastType(results) == 6);
        // Once the no-match row shows, it is the adapter's only row.
        assertEquals(1, results.getAdapter().getItemCount());
        // Without a "search" or "campaign" extra the screen finishes as it starts.
        assertTrue(Robolectric.buildActivity(ActivityRingtonesSearch.class, new Intent()).setup().get().isFinishing());
    }

    @Test
    public void campaignListsItsRingtonesWithoutSearchBox() throws Exception {
        // The campaign name itself becomes the title, with no "Search" prefix.
        Activity screen = Robolectric.buildActivity(ActivityRingtonesSearch.class, new Intent().putExtra("campaign", "summer")).setup().get();
        assertEquals("summer", screen.getTitle().toString());
        RecyclerView list = screen.findViewById(R.id.RINGTONES_LIST);
        // Five rows, fewer than 20, so one page holds the whole campaign.
        TestServer.await(() -> titles(list).size() == 5);
        assertEquals(Arrays.asList("Wild Love", "Bird Love", "Love Me Now", "Summer Love", "Red Amp"), titles(list));
        // Idling lets the toolbar menu be built before the check that it has no search item.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search));
    }

    @Test
    public void ringtoneScreenOpensMoreByItsArtistOrUploaderAndMoreClosesOtherwise() throws Exception {
        // Ringtone 1 is fetched through the app's own ApiClient, so the screen gets a full row to
        // show.
        Intent view = new Intent(RuntimeEnvironment.getApplication(), ActivityRingtoneView.class).putExtra("str_ringtone", new ApiClient().fetchRingtone(1));
        ActivityRingtoneView ringtone = Robolectric.buildActivity(ActivityRingtoneView.class, view).setup().get();
        // The menu titles carry the ringtone's artist and uploader names.
        RecyclerView byArtist = moreBy(ringtone, R.id.action_more_artist, "More from Iron Owls");
        RecyclerView byUser = moreBy(ringtone, R.id.action_more_user, "More from maria");
        // 13 rows each, under one page of 20.
        TestServer.await(() -> titles(byArtist).size() == 13 && titles(byUser).size() == 13);
        // Compared as sets, since only membership is checked: column 2 of the data file holds the
        // artist and column 3 the uploader.
        assertEquals(titlesInData(2, "Iron Owls"), new TreeSet<>(titles(byArtist)));
        assertEquals(titlesInData(3, "maria"), new TreeSet<>(titles(byUser)));
        assertNotEquals(2, lastType(byArtist)); // one short page: no loading row

        // With no extras the screen finishes, and it also finishes when given both an artist and a
        // user name.
        assertTrue(Robolectric.buildActivity(ActivityRingtonesMore.class, new Intent()).setup().get().isFinishing());
        Intent both = new Intent().putExtra("artist", "Iron Owls").putExtra("user_name", "sam");
        assertTrue(Robolectric.buildActivity(ActivityRingtonesMore.class, both).setup().get().isFinishing());
    }

    /** Taps the ringtone screen's menu item with that title and returns the list of the screen it starts. */
    private static RecyclerView moreBy(ActivityRingtoneView ringtone, int item, String title) {
        // The title is checked before the tap, then RingtoneViewTest.menu performs the tap.
        assertEquals(title, ((Toolbar) ringtone.findViewById(R.id.toolbar)).getMenu().findItem(item).getTitle().toString());
        menu(ringtone, item);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityRingtonesMore.class.getName(), started.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(ActivityRingtonesMore.class, started).setup().get();
        // A screen that is not finishing has accepted the extras of the started intent.
        assertFalse(screen.isFinishing());
        return screen.findViewById(R.id.RINGTONES_LIST);
    }

    /** The titles of the server's data rows whose column holds the value. */
    private static TreeSet<String> titlesInData(int column, String value) throws Exception {
        TreeSet<String> titles = new TreeSet<>();
        // Each row's fields are split from the data file; column 1 holds the title.
        for (String[] fields : ApiServer.readTsv(Paths.get("stubs/server/data/ringtones.tsv"))) {
            if (fields[column].equals(value)) titles.add(fields[1]);
        }
        return titles;
    }

    /** Types the text into the screen's toolbar search box, submits it and returns the intent the screen started. */
    private static Intent submit(Activity screen, String text) {
        // Idling first builds the toolbar menu so the search item can be found.
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem item = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        ((SearchView) item.getActionView()).setQuery(text, true);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A finger drags the list up and lets go, so the list comes to rest as after a scroll. */
    private static void scroll(Activity screen, RecyclerView list) {
        // Lays the screen out first, so the list has a real size and rows for the touch to move.
        layout(screen);
        long t = SystemClock.uptimeMillis();
        // Down at y 900 and a move to y 300 make a 600 px drag upward. The up comes at the same
        // point, long after the move, so the drag ends without fling speed.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 900, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 500, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 500, 300, 0));
        // Idling runs the scroll callbacks and posts any page load they start.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

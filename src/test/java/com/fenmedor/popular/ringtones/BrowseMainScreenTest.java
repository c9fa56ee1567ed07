/*
 * Exercises the pages of ActivityRingtones under Robolectric with the TestServer rule. The
 * ringtone tabs and the category list fill from server rows, and tapping them opens the category
 * and ringtone screens. A promo text that the splash screen saves heads both lists until the user
 * closes it, and the choice outlasts the screen. Lists that failed while the server was stopped
 * reload once a connectivity broadcast reports a network, each only once. The static helpers at
 * the end reach pages, lists, row titles and view types without scrolling, and BrowseListsTest
 * uses them too.
 */
package com.fenmedor.popular.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmedor.popular.ringtones.activity.ActivityRingtoneView;
import com.fenmedor.popular.ringtones.activity.ActivityRingtones;
import com.fenmedor.popular.ringtones.activity.ActivityRingtonesCategory;
import com.fenmedor.popular.ringtones.activity.ActivityRingtonesSearch;
import com.fenmedor.popular.ringtones.classes.str_category;
import com.fenmedor.popular.ringtones.classes.str_ringtone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Main screen: the Featured, Popular and New lists, the categories, the promo header and the reload after a failure. */
@RunWith(RobolectricTestRunner.class)
public class BrowseMainScreenTest {
    /**
     * Used to build intents, read the settings preferences and read Robolectric's record of
     * started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public final TestServer server = new TestServer();

    @Test
    public void tabsListServerRowsAndOpenCategoriesAndRingtones() throws Exception {
        ActivityRingtones main = Robolectric.buildActivity(ActivityRingtones.class, new Intent(app, ActivityRingtones.class)).setup().get();
        ViewPager pager = main.findViewById(R.id.PAGE_VIEW);
        // Pages 0 to 2 sit next to the selected Featured page, so the pager has already built
        // them.
        RecyclerView featured = list(page(pager, 1)), popular = list(page(pager, 2));
        // The category page's ListView uses the same RINGTONES_LIST id as the ringtone lists.
        ListView categories = list(page(pager, 0));
        // 20 popular rows is one full page, and the category list ends up with 5 rows.
        TestServer.await(() -> titles(popular).size() == 20 && categories.getAdapter().getCount() == 5);
        assertEquals(Arrays.asList("Love Song", "Love Storm", "Love Aria", "Loud Love", "Steel Love", "Love Burp"), titles(featured));
        assertEquals(Arrays.asList("Moon Sonata", "Neon Hearts", "Love Rocket"), titles(popular).subList(0, 3));
        // New, at position 3, is read only after it has been selected.
        pager.setCurrentItem(3);
        RecyclerView fresh = list(page(pager, 3));
        TestServer.await(() -> titles(fresh).size() == 20);
        assertEquals(Arrays.asList("Bird Love", "Love Aria", "Moon Sonata"), titles(fresh).subList(0, 3));

        pager.setCurrentItem(1);
        // Laid out so the rows exist as child views with real heights.
        layout(main);
        assertEquals(0, featured.getChildAt(4).getHeight()); // the unfilled native ad row stays collapsed
        ImageView icon = categories.getChildAt(1).findViewById(R.id.ITEM_ICON);
        // The icon's scale type changes only once the server image has loaded, so it is awaited.
        TestServer.await(() -> icon.getScaleType() == ImageView.ScaleType.CENTER_CROP); // the server's icon, not the bell
        // With no promo header here, position 1 is the second category, Pop.
        categories.performItemClick(categories.getChildAt(1), 1, 0);
        Intent category = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityRingtonesCategory.class.getName(), category.getComponent().getClassName());
        assertEquals("Pop", ((str_category) category.getSerializableExtra("str_category")).getCategory_name());
        // The click goes to the row's ITEM_LAYOUT rather than to the row itself.
        featured.getChildAt(0).findViewById(R.id.ITEM_LAYOUT).performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityRingtoneView.class.getName(), view.getComponent().getClassName());
        assertEquals("Love Song", ((str_ringtone) view.getSerializableExtra("str_ringtone")).getTitle());
    }

    @Test
    public void splashPromoHeadsTheListsUntilClosed() throws Exception {
        Robolectric.buildActivity(ActivitySplash.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // The splash screen fetches the promo text and stores it under "message_promo" in the
        // "settings" preferences; the wait ends once the stored text is not empty.
        TestServer.await(() -> app.getSharedPreferences("settings", 0).getString("message_promo", "").length() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The main screen is built from the intent the splash screen started.
        ActivityRingtones main = Robolectric.buildActivity(ActivityRingtones.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ViewPager pager = main.findViewById(R.id.PAGE_VIEW);
        RecyclerView featured = list(page(pager, 1));
        ListView categories = list(page(pager, 0));
        // Waits for the 6 featured rows so that both the header and the rows exist before layout.
        TestServer.await(() -> titles(featured).size() == 6);
        layout(main);
        String promo = "Set any song as your ringtone in one tap!";
        // Row 0 of both lists is the header carrying the promo text.
        assertEquals(promo, ((TextView) featured.getChildAt(0).findViewById(R.id.HEADER_TITLE)).getText().toString());
        assertEquals(promo, ((TextView) categories.getChildAt(0).findViewById(R.id.HEADER_TITLE)).getText().toString());

        // Closing the header in the featured list saves message_promo_visible as false.
        featured.getChildAt(0).findViewById(R.id.HEADER_DONE).performClick();
        assertEquals(0, featured.getAdapter().getItemViewType(0)); // a ringtone now heads the list
        assertFalse(app.getSharedPreferences("settings", 0).getBoolean("message_promo_visible", true));
        // The category list's header is closed on its own, by its own button.
        categories.getChildAt(0).findViewById(R.id.HEADER_DONE).performClick();
        assertEquals(0, categories.getHeaderViewsCount());
        // A new main screen reads the saved choice: the featured list no longer starts with the
        // header type 4, and the category list has no header views.
        main = Robolectric.buildActivity(ActivityRingtones.class, new Intent(app, ActivityRingtones.class)).setup().get();
        pager = main.findViewById(R.id.PAGE_VIEW);
        assertNotEquals(4, ((RecyclerView) list(page(pager, 1))).getAdapter().getItemViewType(0)); // closed: no header row
        assertEquals(0, ((ListView) list(page(pager, 0))).getHeaderViewsCount());
    }

    @Test
    public void failedListsShowTheErrorAndReloadWhenTheNetworkIsBack() throws Exception {
        // The server is stopped before the screen is created, so every first load fails.
        TestServer.stop();
        ActivityRingtones main = Robolectric.buildActivity(ActivityRingtones.class, new Intent(app, ActivityRingtones.class)).setup().get();
        ViewPager pager = main.findViewById(R.id.PAGE_VIEW);
        RecyclerView featured = list(page(pager, 1));
        ListView categories = list(page(pager, 0));
        // The category list shows its failure as a row holding FOOTER_LAYOUT at position 0.
        TestServer.await(() -> lastType(featured) == 3); // the error row
        TestServer.await(() -> categories.getAdapter().getView(0, null, categories).findViewById(R.id.FOOTER_LAYOUT) != null);
        // The search and category screens fail the same way and show error rows too.
        Activity search = Robolectric.buildActivity(ActivityRingtonesSearch.class, new Intent().putExtra("search", "love")).setup().get();
        RecyclerView results = search.findViewById(R.id.RINGTONES_LIST);
        TestServer.await(() -> lastType(results) == 3);
        Intent category = new Intent(app, ActivityRingtonesCategory.class).putExtra("str_category", new str_category(1, "Rock", "y"));
        RecyclerView rock = list(page(Robolectric.buildActivity(ActivityRingtonesCategory.class, category).setup().get().findViewById(R.id.PAGE_VIEW), 0));
        TestServer.await(() -> lastType(rock) == 3);

        // The server is back, but the loads are held back below.
        TestServer.start();
        List<Runnable> reloads = new ArrayList<>();
        // overrideExecutor collects the AsyncTask runnables in reloads instead of running them, so
        // both broadcasts arrive before any reload runs.
        ShadowPausedAsyncTask.overrideExecutor(reloads::add); // the loads wait until run below
        // EXTRA_NO_CONNECTIVITY set to true reports no network.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, lastType(featured)); // still no network: nothing reloads
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // a second network, before the reloads end
        shadowOf(Looper.getMainLooper()).idle();
        // Runs the held loads on this thread.
        reloads.forEach(Runnable::run);
        // Waiting for at least 20 rather than exactly 20 lets the asserts below catch a second
        // page that a doubled reload would add.
        TestServer.await(() -> titles(featured).size() == 6 && categories.getAdapter().getCount() == 5 && titles(rock).size() >= 20 && titles(results).size() >= 20);
        assertEquals(6 + 1, featured.getAdapter().getItemCount()); // the ringtones and the ad row, no footer
        assertEquals(20, titles(rock).size()); // one reload each: no page more, until a scroll asks
        assertEquals(20, titles(results).size());
    }

    /** The pager's page at the position, as its adapter keeps it. */
    static Fragment page(ViewPager pager, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first runs pending fragment work. instantiateItem then returns the fragment the
        // adapter holds for that position, or builds it.
        return (Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, position);
    }

    static <T extends View> T list(Fragment page) {
        // Ringtone and category pages share the RINGTONES_LIST id, and the type parameter lets
        // callers assign the result to either list type without a cast.
        return page.getView().findViewById(R.id.RINGTONES_LIST);
    }

    /** The titles of the ringtone rows (view type 0) of a RingtoneAdapter list, in order. */
    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Header, ad, loading and error rows are skipped.
            if (adapter.getItemViewType(i) != 0) continue;
            // Each row is bound into a new holder, so titles can be read without layout and
            // include rows that are off screen.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            titles.add(((TextView) holder.itemView.findViewById(R.id.ITEM_TITLE)).getText().toString());
        }
        return titles;
    }

    static int lastType(RecyclerView list) {
        // The last row's type tells the list's state, such as 2 loading, 3 error or 0 a ringtone.
        return list.getAdapter().getItemViewType(list.getAdapter().getItemCount() - 1);
    }

    /** Lays the screen out as a 1080 x 1920 phone would. */
    static void layout(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force the window to 1080 by 1920, whatever screen size Robolectric
        // assumes.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }
}

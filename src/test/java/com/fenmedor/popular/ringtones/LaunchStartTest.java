/*
 * Covers what the first launch from the home screen does. The splash fetches a promo message into
 * the "settings" preferences, and a later main screen's featured list then shows it as a header
 * row. With the server unreachable, the main screen must still open, and both its ringtone and
 * category lists must end in an error footer. launch() is shared by both tests: it runs the
 * splash, flushes the main looper and builds the main screen from the intent the splash queued.
 * tearDown stops the TestServer that each test starts.
 */
package com.fenmedor.popular.ringtones;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmedor.popular.ringtones.activity.ActivityRingtones;
import com.fenmedor.popular.ringtones.fragments.CategoryListFragment;
import com.fenmedor.popular.ringtones.fragments.RingtoneListFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the splash fetches for the lists (the promo message), and a start with no server. */
@RunWith(RobolectricTestRunner.class)
public class LaunchStartTest {

    @After
    public void tearDown() {
        TestServer.stop();
    }

    /** Launches the splash as the home screen does and opens the main screen it starts. */
    private static ActivityRingtones launch() {
        Robolectric.buildActivity(ActivitySplash.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // Runs the work the splash posted to the main looper, so the main-screen intent is queued
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Builds the main screen from the splash's own intent, so extras the splash adds reach it.
        return Robolectric.buildActivity(ActivityRingtones.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
    }

    private static <T extends Fragment> T fragment(ActivityRingtones main, Class<T> type) {
        // Returns the first attached fragment of the type. It throws an AssertionError instead of
        // returning null, so a missing list fails with the type's name.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static String rowText(RecyclerView list, int id) {
        // Looks the id up anywhere under the list. This works because the header and footer rows
        // use ids that no other row uses.
        return ((TextView) list.findViewById(id)).getText().toString();
    }

    @Test
    public void splashStoresChangedPromoMessageAndListsShowItAgainAsHeader() throws Exception {
        TestServer.start();
        final SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
        // An older message the user closed
        settings.edit().putString("message_promo", "Old news").putBoolean("message_promo_visible", false).commit();
        final String promo = "Set any song as your ringtone in one tap!";
        launch();
        // The stored message must be replaced by the fetched one, which differs from "Old news",
        // before a fresh main screen is built.
        TestServer.await(() -> promo.equals(settings.getString("message_promo", "")));

        // The next main screen's lists carry it
        ActivityRingtones main = Robolectric.buildActivity(ActivityRingtones.class).setup().get();
        RecyclerView featured = fragment(main, RingtoneListFragment.class).getView().findViewById(R.id.RINGTONES_LIST);
        assertEquals(promo, rowText(featured, R.id.HEADER_TITLE));
    }

    @Test
    public void withNoServerMainScreenStillOpensAndListsShowErrorRows() throws Exception {
        TestServer.start();
        TestServer.stop();   // ApiClient now points at a closed port: connection refused
        ActivityRingtones main = launch();
        final RecyclerView featured = fragment(main, RingtoneListFragment.class).getView().findViewById(R.id.RINGTONES_LIST);
        final ListView categories = fragment(main, CategoryListFragment.class).getView().findViewById(R.id.RINGTONES_LIST);
        final String error = main.getString(R.string.error_internet);
        // Waits until both lists settle on the error text. The RecyclerView must hold a footer row
        // with the error_internet string. The ListView must have one footer view, and its last
        // adapter row, which is that footer, must carry the same text.
        TestServer.await(() -> featured.findViewById(R.id.FOOTER_TITLE) != null && rowText(featured, R.id.FOOTER_TITLE).equals(error)
                && categories.getFooterViewsCount() == 1 && error.equals(((TextView) categories.getAdapter()
                        .getView(categories.getAdapter().getCount() - 1, null, categories).findViewById(R.id.FOOTER_TITLE)).getText().toString()));
    }
}

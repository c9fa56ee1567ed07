/*
 * Robolectric test that each main screen's navigation drawer opens the right activity, and that
 * drawer item 3 shows a dialog offering another app instead of starting a screen. click() and
 * open() are shared helpers: ContactChooserTest and FavoritesDownloadsTest use them to tap list
 * rows and to find out which intent a drawer tap started. Every test runs inside the TestServer
 * rule and begins with ActivityRingtones.dataHelper cleared.
 */
package com.fenmedor.popular.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.fenmedor.popular.ringtones.activity.ActivityDownloads;
import com.fenmedor.popular.ringtones.activity.ActivityFavorites;
import com.fenmedor.popular.ringtones.activity.ActivityRingtones;
import com.fenmedor.popular.ringtones.activity.ActivitySettings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DrawerMenuTest {

    /** Clicks row {@code position} of a list as a tap would and idles the main looper. */
    static void click(ListView list, int position) {
        // performItemClick needs a row view, and a freshly inflated one is enough; passing the
        // adapter's item id gives listeners the same id a real tap would. Idling afterwards runs
        // anything the click posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a drawer item of {@code from} and returns the intent it starts. */
    static Intent open(Activity from, int item) {
        click((ListView) from.findViewById(R.id.MENU_LIST), item);
        // Pops the newest started intent, or null if the tap started nothing, as item 3 does.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Rule
    public final TestServer server = new TestServer();

    @Before
    public void setUp() throws Exception {
        // dataHelper is static, so it is cleared here so that a value left by an earlier test in
        // the same run can't affect this one.
        ActivityRingtones.dataHelper = null;
    }

    @Test
    public void everyDrawerItemOpensItsScreenAndCreateOffersTheMakerApp() {
        Class<?>[] screens = {ActivityRingtones.class, ActivityFavorites.class, ActivityDownloads.class, ActivitySettings.class};
        // Indexed by drawer position. Position 3 is null because that item opens a dialog rather
        // than a screen, and it is checked separately below.
        Class<?>[] targets = {ActivityRingtones.class, ActivityFavorites.class, ActivityDownloads.class, null, ActivitySettings.class};
        for (Class<?> screen : screens) {
            // Raw Class cast, because buildActivity needs a Class<? extends Activity> and the
            // array holds Class<?>.
            Activity activity = (Activity) Robolectric.buildActivity((Class) screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
            for (int i = 0; i < targets.length; i++) {
                if (targets[i] != null) {
                    assertEquals(targets[i].getName(), open(activity, i).getComponent().getClassName());
                }
            }
        }

        Activity settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        // Item 3 starts no activity directly; it only shows the dialog read next.
        assertEquals(null, open(settings, 3));
        AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button starts an ACTION_VIEW intent for the store page and closes the
        // dialog.
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.picyap.ringtone.maker", store.getDataString());
        assertFalse(create.isShowing());

        open(settings, 3);
        create = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button only dismisses: the dialog closes and nothing is started.
        create.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(create.isShowing());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}

/*
 * Checks the first launch under Robolectric. The splash activity is started as the launcher would
 * start it and must hand off to ActivityRingtones. That screen's tab strip must show four titles
 * in order with Featured selected, and its drawer menu must list five entries. The TestServer rule
 * is set up around the test.
 */
package com.fenmedor.popular.ringtones;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmedor.popular.ringtones.activity.ActivityRingtones;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule
    public final TestServer server = new TestServer();

    @Test
    public void launcherGoesOnToMainScreenWithTabsAndDrawerMenu() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup takes the splash through create, start and resume; idling the main looper then
        // runs whatever that work posted, which includes starting the next screen.
        Robolectric.buildActivity(ActivitySplash.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric records started activities instead of launching them, so the test builds the
        // next screen itself from the recorded intent.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityRingtones.class.getName(), next.getComponent().getClassName());

        ActivityRingtones main = Robolectric.buildActivity(ActivityRingtones.class, next).setup().get();
        // The tab views are the children of the indicator's first child.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.PAGE_INDICATOR)).getChildAt(0);
        String[] titles = {"Categories", "Featured", "Popular", "New"};
        assertEquals(titles.length, tabs.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) tabs.getChildAt(i)).getText().toString());
        }
        // The pager opens on position 1, Featured, rather than on Categories at 0.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.PAGE_VIEW)).getCurrentItem());

        ListView menu = main.findViewById(R.id.MENU_LIST);
        String[] items = {"Ringtones", "Favorites", "Downloads", "Create", "Settings"};
        assertEquals(items.length, menu.getAdapter().getCount());
        for (int i = 0; i < items.length; i++) {
            // A null convertView builds each row from scratch, so titles can be read without a
            // layout pass.
            TextView row = menu.getAdapter().getView(i, null, menu).findViewById(R.id.ITEM_TITLE);
            assertEquals(items[i], row.getText().toString());
        }
    }
}

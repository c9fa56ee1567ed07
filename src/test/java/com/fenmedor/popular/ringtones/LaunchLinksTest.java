/*
 * Drives the app's entry points through Robolectric and checks which screens they start: view
 * links handed to ActivitySplash, and push payloads handed to ActivityRingtones at creation or as
 * a new intent. Every test drains the started-activity queue through started(), so each assertion
 * sees only the intents from its own step. The TestServer rule serves the ringtone data that the
 * links resolve against. Link tests wait, through TestServer.await, for the launching screen to be
 * finishing before reading what it started.
 */
package com.fenmedor.popular.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;

import com.fenmedor.popular.ringtones.activity.ActivityRingtoneView;
import com.fenmedor.popular.ringtones.activity.ActivityRingtones;
import com.fenmedor.popular.ringtones.activity.ActivityRingtonesSearch;
import com.fenmedor.popular.ringtones.classes.str_ringtone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.LinkedList;
import java.util.List;

/** Links into the splash and pushes into the main screen, routed to their screens. */
@RunWith(RobolectricTestRunner.class)
public class LaunchLinksTest {
    /**
     * Listed in main-screen page order: the code at index i must select ViewPager page i and send
     * tab_posotion i, and both tab tests rely on that.
     */
    private static final String[] TAB_CODES = {"ringtones-categories", "ringtones-featured", "ringtones-popular", "ringtones-recent"};

    @Rule
    public final TestServer server = new TestServer();

    /** The screens started since the last call, in the order the app started them. */
    private static List<Intent> started() {
        LinkedList<Intent> started = new LinkedList<>();
        // Pops intents until the shadow returns null, so nothing stays queued for the next call.
        // addFirst reverses the order in which they were popped.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) started.addFirst(next);
        return started;
    }

    private static List<Intent> openLink(String link) throws Exception {
        // setup() runs create, start and resume, so the splash reads the view intent during the
        // normal lifecycle.
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        TestServer.await(splash::isFinishing);
        // Called only after the splash is finishing, so every screen it routes to has already been
        // queued.
        return started();
    }

    private static void assertScreen(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /**
     * Expects exactly two starts: the main screen first, then the ringtone view on top. The second
     * carries the str_ringtone extra fetched for id 2, titled "Steel Love".
     */
    private static void assertOpensRingtoneOverMainScreen(List<Intent> started) {
        assertEquals(2, started.size());
        assertScreen(ActivityRingtones.class, started.get(0));
        assertScreen(ActivityRingtoneView.class, started.get(1));
        assertEquals("Steel Love", ((str_ringtone) started.get(1).getSerializableExtra("str_ringtone")).getTitle());
    }

    private static Intent push(String json) {
        // Targets ActivityRingtones directly, with the raw JSON string in the PUSH_RECEIVE_EVENT
        // extra, just as a push arrives.
        return new Intent(RuntimeEnvironment.getApplication(), ActivityRingtones.class).putExtra("PUSH_RECEIVE_EVENT", json);
    }

    @Test
    public void ringtoneLinkOpensItsScreenOverMainScreen() throws Exception {
        assertOpensRingtoneOverMainScreen(openLink("fenmedor-popular-ringtones://ringtone-2"));
    }

    @Test
    public void tabLinksOpenMainScreenOnThatTab() throws Exception {
        for (int tab = 0; tab < TAB_CODES.length; tab++) {
            List<Intent> started = openLink("fenmedor-popular-ringtones://" + TAB_CODES[tab]);
            assertEquals(1, started.size());
            // Builds the started main screen from its intent, so the ViewPager page is the one the
            // intent selected.
            ActivityRingtones main = Robolectric.buildActivity(ActivityRingtones.class, started.get(0)).setup().get();
            assertEquals(tab, ((ViewPager) main.findViewById(R.id.PAGE_VIEW)).getCurrentItem());
        }
    }

    @Test
    public void searchAndCampaignLinksOpenTheirResultsOverMainScreen() throws Exception {
        List<Intent> started = openLink("fenmedor-popular-ringtones://search-hip%20hop");
        assertScreen(ActivityRingtones.class, started.get(0));
        // Only the second intent is built into a search screen. Its title is "Search " plus the
        // decoded query: %20 becomes a space, giving "Search hip hop".
        assertEquals("Search hip hop", Robolectric.buildActivity(ActivityRingtonesSearch.class, started.get(1)).setup().get().getTitle());

        // Uses the scheme without "//", so the opaque URI form must route too. A campaign title is
        // the bare code "summer", without the "Search " prefix.
        started = openLink("fenmedor-popular-ringtones:campaign-summer");
        assertScreen(ActivityRingtones.class, started.get(0));
        assertEquals("summer", Robolectric.buildActivity(ActivityRingtonesSearch.class, started.get(1)).setup().get().getTitle());
    }

    @Test
    public void badOrUnknownRingtoneLinkOpensJustTheMainScreen() throws Exception {
        // "abc" is not a number and 999 is an id the server does not know. Both must fall back to
        // the main screen alone, with no tab extra.
        for (String link : new String[] {"fenmedor-popular-ringtones://ringtone-abc", "fenmedor-popular-ringtones://ringtone-999"}) {
            List<Intent> started = openLink(link);
            assertEquals(1, started.size());
            assertScreen(ActivityRingtones.class, started.get(0));
            assertFalse(started.get(0).hasExtra("tab_posotion"));
        }
    }

    @Test
    public void pushAtStartOpensRingtoneOverMainScreen() throws Exception {
        // Here the push arrives at creation rather than through newIntent. For id 2, the result is
        // the same pair of screens that the ringtone link gives.
        ActivityRingtones main = Robolectric.buildActivity(ActivityRingtones.class, push("{\"userdata\":{\"mobogem\":\"ringtone-2\"}}")).setup().get();
        TestServer.await(main::isFinishing);
        assertOpensRingtoneOverMainScreen(started());
    }

    @Test
    public void pushAsNewIntentRoutesTabsAndSearchFromUserdataOrTitle() {
        ActivityController<ActivityRingtones> main = Robolectric.buildActivity(ActivityRingtones.class).setup();
        for (int tab = 0; tab < TAB_CODES.length; tab++) {
            // Each tab push must start exactly one intent, whose tab_posotion is the tab's index.
            // The -1 default makes a missing extra fail instead of matching tab 0.
            main.newIntent(push("{\"userdata\":{\"mobogem\":\"" + TAB_CODES[tab] + "\"}}"));
            List<Intent> started = started();
            assertEquals(1, started.size());
            assertEquals(tab, started.get(0).getIntExtra("tab_posotion", -1));
        }
        // The code here sits inside the title field, as a string that itself holds escaped JSON.
        // This checks the fallback used when userdata is absent. The search term arrives decoded
        // as "hip hop".
        main.newIntent(push("{\"title\":\"{\\\"mobogem\\\":\\\"search-hip%20hop\\\"}\"}"));
        Intent search = started().get(0);
        assertScreen(ActivityRingtonesSearch.class, search);
        assertEquals("hip hop", search.getStringExtra("search"));
    }

    @Test
    public void badPushIsIgnored() {
        // Two malformed cases: text that does not parse at creation, and valid JSON with no code
        // in a later intent. Neither may start a screen or close the main screen.
        ActivityController<ActivityRingtones> main = Robolectric.buildActivity(ActivityRingtones.class, push("{not json")).setup();
        main.newIntent(push("{\"header\":\"no code\"}"));
        assertTrue(started().isEmpty());
        assertFalse(main.get().isFinishing());
    }
}

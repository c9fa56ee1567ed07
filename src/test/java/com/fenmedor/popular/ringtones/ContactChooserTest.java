/*
 * Robolectric tests for the contact chooser, which stores a ringtone as a contact's custom
 * ringtone. A small SQLite-backed ContentProvider is registered under the contacts authority and
 * answers the chooser's queries and updates. It refuses queries until READ_CONTACTS is granted, so
 * each test decides what the chooser can see by calling allow(). setUp registers that provider and
 * creates an empty ringtone file, and the chooser is started with that file's media URI. start()
 * builds the activity the way the ringtone screen does, and names() reads back the titles of the
 * contact rows, leaving out footers.
 */
package com.fenmedor.popular.ringtones;

import static com.fenmedor.popular.ringtones.DrawerMenuTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmedor.popular.ringtones.activity.ChooseContactActivity;
import com.fenmedor.popular.ringtones.storage.BitmapUtils;
import com.fenmedor.popular.ringtones.storage.RingtoneDownloader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactChooserTest {

    /** The system's contacts provider, reduced to a few contacts without photos. */
    public static class Contacts extends ContentProvider {
        /**
         * In-memory database created in onCreate; setUp builds a new provider for every test, so
         * rows and ringtones written in one test are not seen by the next.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // SQLiteDatabase.create(null) opens a memory-backed database, so nothing is written to
            // disk.
            db = SQLiteDatabase.create(null);
            // The column names match the ContactsContract.Contacts constants. With _id as INTEGER
            // PRIMARY KEY, the three rows get ids 1, 2 and 3 in insertion order, and update()
            // matches on those ids.
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, custom_ringtone TEXT,"
                    + " last_time_contacted INTEGER, starred INTEGER, times_contacted INTEGER)");
            // The names are inserted unsorted (Sam, Dan Brown, Anna), so the alphabetical order
            // the tests expect has to come from the chooser's side.
            for (String name : new String[]{"Sam", "Dan Brown", "Anna"}) {
                ContentValues values = new ContentValues();
                values.put("display_name", name);
                db.insert("contacts", null, values);
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Checked on every query: a chooser that queries before READ_CONTACTS is granted gets
            // a SecurityException instead of rows.
            if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Permission Denial: reading contacts requires android.permission.READ_CONTACTS");
            }
            // contacts/<id>/photo: none here
            return uri.getPathSegments().size() > 1 ? null : db.query("contacts", projection, selection, args, null, null, sort);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // The caller's selection is ignored and the row is chosen by the URI's last segment;
            // for example, .../contacts/2 updates Dan Brown, whose _id is 2.
            return db.update("contacts", values, "_id = ?", new String[]{uri.getLastPathSegment()});
        }

        @Override
        public String getType(Uri uri) { return null; }

        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }
    }

    /**
     * Media URI of the test ringtone file; the chooser is started with it, and it is expected back
     * as the contact's custom_ringtone.
     */
    private Uri ringtone;

    @Before
    public void setUp() throws Exception {
        // Registering under ContactsContract.AUTHORITY routes every contacts URI the app resolves
        // to the Contacts provider above.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        File file = new File(new RingtoneDownloader(RuntimeEnvironment.getApplication()).getRingtonesPath(), "Love Riffmp3.mp3");
        // mkdirs comes first because createNewFile throws when the parent folder is missing.
        file.getParentFile().mkdirs();
        file.createNewFile();
        ringtone = BitmapUtils.getMediaUri(RuntimeEnvironment.getApplication(), file);
    }

    /** Allow on the permission dialog: below target 26 Android grants the whole contacts group, from 26 on only what was asked. */
    private static void allow(String permission) {
        // The target SDK is read from the app's own manifest. Granting on the application's shadow
        // is what makes checkCallingOrSelfPermission in the provider pass.
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion < 26) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        }
    }

    /** Started as the ringtone screen's "set as contact" starts it. */
    private ChooseContactActivity start(Uri data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseContactActivity.class).setAction(Intent.ACTION_EDIT).setData(data);
        // setup() drives the activity through create, start and resume, so the permission request
        // or first query has already happened when it returns.
        return Robolectric.buildActivity(ChooseContactActivity.class, intent).setup().get();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Footer views come after the contact rows in the adapter, so count minus footers is the
        // number of contacts. getView(i, null, list) inflates a fresh row instead of relying on
        // rows laid out on screen.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.ITEM_TITLE)).getText().toString());
        }
        return names;
    }

    @Test
    public void searchFiltersAndTappingAContactSetsItsRingtone() {
        allow(Manifest.permission.WRITE_CONTACTS);
        ChooseContactActivity chooser = start(ringtone);
        ListView list = chooser.findViewById(R.id.RINGTONES_LIST);
        // Alphabetical, although the provider inserted Sam, Dan Brown, Anna.
        assertEquals(Arrays.asList("Anna", "Dan Brown", "Sam"), names(list));

        MenuItem search = ((Toolbar) chooser.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // Expanding the item opens the toolbar search as a tap would. setQuery with submit false
        // acts like typing, and idling the main looper lets the filter's posted results reach the
        // list.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("an", false);
        shadowOf(Looper.getMainLooper()).idle();
        // The filter ignores case and matches anywhere in the name: "an" keeps Anna and Dan Brown
        // and drops Sam.
        assertEquals(Arrays.asList("Anna", "Dan Brown"), names(list));

        // Row 1 of the filtered list is Dan Brown. Tapping it stores the ringtone, shows the toast
        // and finishes the chooser.
        click(list, 1);
        assertEquals("Ringtone set for Dan Brown", ShadowToast.getTextOfLatestToast());
        assertTrue(chooser.isFinishing());
        // Reads the row back through the same provider, to check that the stored custom_ringtone
        // is the media URI string.
        Cursor row = chooser.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts.CUSTOM_RINGTONE},
                ContactsContract.Contacts.DISPLAY_NAME + " = ?", new String[]{"Dan Brown"}, null);
        row.moveToFirst();
        assertEquals(ringtone.toString(), row.getString(0));
        row.close();
    }

    @Test
    public void withoutPermissionAsksAndShowsFooterUntilGranted() {
        // No allow() here, so the app has no contacts permission and the chooser asks on start.
        ChooseContactActivity chooser = start(ringtone);
        ListView list = chooser.findViewById(R.id.RINGTONES_LIST);
        ShadowActivity.PermissionsRequest asked = shadowOf(chooser).getLastRequestedPermission();
        // Only WRITE_CONTACTS is requested; the only row is the footer, and no contacts are
        // listed.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_CONTACTS), Arrays.asList(asked.requestedPermissions));
        assertEquals(1, list.getFooterViewsCount());
        assertEquals(0, names(list).size());

        // The footer's button asks again, which gives a new request object while the footer stays.
        chooser.findViewById(R.id.FOOTER_BUTTON).performClick();
        assertNotSame(asked, shadowOf(chooser).getLastRequestedPermission());
        assertEquals(1, list.getFooterViewsCount());

        allow(asked.requestedPermissions[0]);
        // Robolectric does not answer the dialog, so the result is delivered by hand; 0 is
        // PackageManager.PERMISSION_GRANTED. After that the footer is removed and all three
        // contacts load.
        chooser.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        assertEquals(0, list.getFooterViewsCount());
        assertEquals(3, names(list).size());

        // Started without a ringtone URI, the chooser finishes straight away.
        assertTrue(start(null).isFinishing());
    }
}

package com.fenmedor.popular.ringtones.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.fenmedor.popular.ringtones.MobogemApp;
import com.fenmedor.popular.ringtones.R;
import com.fenmedor.popular.ringtones.adapter.ContactAdapter;
import com.fenmedor.popular.ringtones.classes.str_contact;
import com.fenmedor.popular.ringtones.storage.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick a contact and stores the ringtone URI from the intent data as that contact's
 * custom ringtone. On Android 6.0 and later it needs WRITE_CONTACTS, and until that is granted it
 * shows a full-screen error footer with a retry button.
 */
public class ChooseContactActivity extends AppCompatActivity {
    /* Data source */
    private List<str_contact> contacts;
    private Uri ringtoneUri;
    private ListView contactList;
    private ContactAdapter contactAdapter;
    private View footerView;
    /* Fields */
    private String searchQuery = "";
    /* Constants */
    private final int permissionRequestCode = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        /* superclass instance of onCreate method */
        super.onCreate(savedInstanceState);

        /* receive ringtone Uri */
        ringtoneUri = getIntent().getData();

        // With no ringtone URI there is nothing to assign, so the screen closes before any layout
        // is set.
        if (ringtoneUri == null) {
            /* close activity */
            finish();
            return;
        }

        /* set layout */
        setContentView(R.layout.activity_choose_contacts);

        /* set title for current activity */
        setTitle(R.string.choose_contact_title);

        /* setting up toolbar area */
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        /* loading list view */
        contactList = (ListView) findViewById(R.id.RINGTONES_LIST);

        /* hard setting up footer for error */
        Typeface robotoRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        // Inflated against the list so it gets list layout params, but it is not attached yet.
        footerView = getLayoutInflater().inflate(R.layout.footer_permission_error, contactList, false);

        /* setting view height = device height - actionbar height - status bar height (?) */
        // get device height
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;

        // get status bar height
        int height_status = BitmapUtils.getStatusBarHeight(this.getApplicationContext(), this.getResources());

        // get window border
        int height_border = BitmapUtils.dpToPx(this.getApplicationContext(), 1);

        // get actionbar height
        int height_actionbar = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        // Example at density 3: 48dp is 144px, plus 1 gives 145px.
        height_actionbar = height_actionbar + 1; // for border

        // setting
        LinearLayout footerBody = (LinearLayout) footerView.findViewById(R.id.FOOTER_LAYOUT);
        // The footer fills the screen below the status bar and toolbar. Example: 1920 - 72 status
        // - 3 border - 145 bar = 1700px.
        footerBody.getLayoutParams().height = height - height_status - height_border - height_actionbar;

        // setup style for all components
        TextView footerDescription = (TextView) footerView.findViewById(R.id.FOOTER_TITLE);
        footerDescription.setCompoundDrawablesWithIntrinsicBounds(
                null,
                BitmapUtils.tintDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_warning_144dp), ContextCompat.getColor(getApplicationContext(), R.color.colorAccent)),
                null,
                null
        );
        footerDescription.setTypeface(robotoRegular);

        // setup button click listener
        Button footerButton = (Button) footerView.findViewById(R.id.FOOTER_BUTTON);
        // Retrying runs loadContacts again, which asks for the permission once more if it is still
        // missing.
        footerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* grant permission and/or add again */
                loadContacts("");
            }
        });

        /* preparing data container */
        contacts = new ArrayList<>();

        /* hard adding footer */
        contactList.addFooterView(footerView, null, false);

        /* adapter setup */
        contactAdapter = new ContactAdapter(this, contacts);
        // The footer is added before setAdapter and removed right after. On older Android versions
        // a ListView accepts footers later only if one existed when the adapter was set, and
        // loadContacts relies on that.
        contactList.setAdapter(contactAdapter);

        /* remove missing footer again */
        contactList.removeFooterView(footerView);

        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            /* items reaction to click events */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer is not selectable, so positions here always index contacts.
                assignRingtone(position);
            }
        });

        /* load data */
        loadContacts("");
    }

    /* Actionbar menu */
    /* add menu with search action */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        /* prepare search functions */
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));

        /* first we need get an activity to search across */
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // show iconified search field
        searchView.setIconifiedByDefault(false);

        // set text listener
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Filtering happens on every change of the text, not on submit.
            @Override
            public boolean onQueryTextChange(String query) {
                // store search query
                searchQuery = query;
                // scope: update data set
                loadContacts(query);
                // scope: return signal
                return true;
            }

            // Returning true marks the submit as handled, so SearchView launches no search of its
            // own.
            @Override
            public boolean onQueryTextSubmit(String query) {
                /* return did you resolve search query or not */
                return true;
            }
        });

        // signalize that menu has been build
        return true;
    }

    /* actionbar items reaction to click events */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                /* home action item */
                finish();
                break;
            /* default action - leave method */
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /* RingtoneAssign: add ringtone for specific contact */
    private void assignRingtone(int i) {
        // get contact object
        str_contact contact = contacts.get(i);

        // get contact id
        String contactId = String.valueOf(contact.getId());
        // Used only for the confirmation toast.
        String displayName = contact.getDisplay_name();

        // prepare Uri for Contact object
        Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);

        // assign ringtone
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, ringtoneUri.toString());
        // The update count is not checked, so the toast and finish follow either way.
        getContentResolver().update(contactUri, values, null, null);

        // show toast
        Toast.makeText(this, getResources().getText(R.string.success_contact_ringtone) + " " + displayName, Toast.LENGTH_SHORT).show();

        // finish work
        finish();
    }

    /* reaction to permission grant */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the WRITE_CONTACTS entry matters. The request code is not checked.
        for(int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.WRITE_CONTACTS)) {
                // when user granted permission again
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    // load data again
                    loadContacts(searchQuery);
                }
                // Stops at the first WRITE_CONTACTS entry.
                break;
            }
        }
    }

    /* ContactObject: prepare data */
    @TargetApi(Build.VERSION_CODES.M)
    private void loadContacts(String search_query) {
        // remove error footer if was added
        contactList.removeFooterView(footerView);
        // request access to contacts for Android 6+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below Android 6.0 the permission is granted at install, so this check is skipped
            // there.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                // ask user to provide permission
                requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS}, permissionRequestCode);
                // add error message to user
                contactList.addFooterView(footerView, null, false);
                // The existing contacts stay in the adapter, and the footer removed at the top
                // means repeated calls never stack two footers.
                return;
            }
        }
        // load data
        contacts = BitmapUtils.getContacts(this, search_query);
        // update adapter
        contactAdapter.setContacts(contacts);
    }

    /* attach Facebook analytics */
    @Override
    protected void onResume() {
        // Analytics calls here and in onStart and onStop run only when the analytics flag is set.
        if (getResources().getBoolean(R.bool.analytics)){
        if (!FacebookSdk.isInitialized()) FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
        }
        super.onResume();
    }

    @Override
    protected void onStart() {
        /* receive instance for google analytics tracker */
        if (getResources().getBoolean(R.bool.analytics)){
        GoogleAnalytics.getInstance(getBaseContext()).reportActivityStart(this);
        Tracker mTracker = ((MobogemApp) getApplication()).getTracker();
        mTracker.setScreenName(this.getClass().getName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        /* stop google analytics services */
        if (getResources().getBoolean(R.bool.analytics)){
        GoogleAnalytics.getInstance(getBaseContext()).reportActivityStop(this);
        }
        super.onStop();
    }

}

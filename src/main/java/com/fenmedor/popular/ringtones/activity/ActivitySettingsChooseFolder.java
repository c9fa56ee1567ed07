package com.fenmedor.popular.ringtones.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.fenmedor.popular.ringtones.MobogemApp;
import com.fenmedor.popular.ringtones.R;
import com.fenmedor.popular.ringtones.adapter.FolderAdapter;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Directory browser. It starts at the path stored under the preference key given in the intent, or
 * at the default path, and on accept writes the current path back under that key.
 */
public class ActivitySettingsChooseFolder extends AppCompatActivity {

    /* Variables: general */
    private String currentPath = "";
    private ArrayList<File> entries = new ArrayList<>();
    private ListView folderList;
    private FolderAdapter folderAdapter;
    private String preferenceKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /* superclass instance of onCreate method */
        super.onCreate(savedInstanceState);

        /* set layout */
        setContentView(R.layout.activity_settings_folder);

        /* get intent and its keys */
        Intent i = getIntent();
        // Both extras are required, and the screen closes at once if either is missing.
        preferenceKey = i.getStringExtra("KEY_PATH");
        String defaultPath = i.getStringExtra("DEFAULT_PATH");

        /* validate keys */
        if (preferenceKey == null || defaultPath == null) {
            finish();
            return;
        }

        /* load settings */
        SharedPreferences preferences = getSharedPreferences("settings", MODE_PRIVATE);
        // A previously stored path takes priority over the caller's default.
        currentPath = preferences.getString(preferenceKey, defaultPath);

        /* loading toolbar area */
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        /* set style of sub-title */
        toolbar.setSubtitleTextAppearance(this, R.style.settings_path_subtitle);

        /* and set as action bar */
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setSubtitle(currentPath);

        /* loading list view */
        folderList = (ListView) findViewById(R.id.RINGTONES_LIST);

        /* preparing data container */
        final File folder = new File(currentPath);

        // Creates a missing folder, such as a default path not yet used, so it can be listed. The
        // mkdirs result is not checked, so listFiles below may still return null.
        if (!folder.exists())
            folder.mkdirs();

        /* get folders only (we will filter them), see class VisibleDirectoryFilter below */
        File[] folders = folder.listFiles(new VisibleDirectoryFilter());

        /* get and add files to array list entries */
        if (folders != null) {
            // When listFiles returns null, entries stay empty and no 'go up' row is added.
            for (int index=0; index<folders.length; index++) {
                entries.add(folders[index]);
            }
            /* sort alphabetically */
            Collections.sort(entries, new Comparator() {
                @Override
                public int compare(Object o, Object o2) {
                    return compareByPath((File)o, (File)o2);
                }

                public int compareByPath(File f, File f2) {
                    // All entries share the same parent, so this orders them by name,
                    // case-sensitively. String.compareTo puts "Zed" before "alpha".
                    return f.getAbsolutePath().compareTo(f2.getAbsolutePath());
                }
            });

            /* add item 'go up' */
            entries.add(0, new File(getString(R.string.settings_folder_up)));
        }

        /* adapter setup */
        folderAdapter = new FolderAdapter(getApplicationContext(), entries);
        folderList.setAdapter(folderAdapter);

        /* setting on click listener */
        folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            /* items reaction to click events */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                /* check click for 'go up' item */
                String path;
                // Row 0 is the 'go up' item inserted at the head of entries.
                if (position == 0) {
                    File folder = new File(currentPath);
                    path = folder.getParentFile().toString();
                } else {
                    // The other rows map straight to entries, because the 'go up' item shifted
                    // them by one.
                    path = entries.get(position).getAbsolutePath();
                }

                /* check for access */
                if (path.equals("/"))
                    Toast.makeText(getApplicationContext(), getString(R.string.settings_folder_system), Toast.LENGTH_SHORT).show();
                else
                    navigateTo(path);
            }
        });
    }

    @Override
    protected void onResume() {
    /* attach Facebook analytics */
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

    /* Navigate to concrete path */
    private void navigateTo(String path) {
        /* save current path */
        currentPath = path;
        /* set current path as action bar subtitle */
        getSupportActionBar().setSubtitle(currentPath);

        /* preparing data container */
        final File folder = new File(currentPath);

        // Same preparation as in onCreate: create the folder if missing and list its visible
        // subfolders.
        if (!folder.exists())
            folder.mkdirs();

        /* remove old data */
        entries.clear();

        /* get folders only (we will filter them), see class VisibleDirectoryFilter below */
        File[] folders = folder.listFiles(new VisibleDirectoryFilter());

        /* get and add files to array list entries */
        if (folders != null) {
            for (int index=0; index<folders.length; index++) {
                entries.add(folders[index]);
            }
            /* sort alphabetically */
            Collections.sort(entries, new Comparator() {
                @Override
                public int compare(Object o, Object o2) {
                    return compareByPath((File)o, (File)o2);
                }

                public int compareByPath(File f, File f2) {
                    return f.getAbsolutePath().compareTo(f2.getAbsolutePath());
                }
            });

            /* add item 'go up' */
            entries.add(0, new File(getString(R.string.settings_folder_up)));
        }

        /* update view */
        folderAdapter.setFiles(entries);
    }

    /* Actionbar menu */
    /* add menu with action item - 'accept' */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.folder_choose, menu);
        // signalize that menu is ready
        return true;
    }

    /* actionbar items reaction to click events */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home and accept both count as handled, and only other items defer to the superclass.
        boolean accepted = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                /* home action item */
                finish();
                break;
            case R.id.action_accept:
                /* accept action item */
                /* are path has write permission? */
                File folder = new File(currentPath);
                // A read-only folder is refused with a toast, and the screen stays open.
                if (folder.canWrite()) {
                    SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();
                    editor.putString(preferenceKey, currentPath);
                    // commit writes synchronously before finish, so ActivitySettings sees the new
                    // value when it re-reads the preferences in onActivityResult.
                    editor.commit();
                    /* init intent */
                    Intent i = new Intent();
                    i.putExtra("KEY_PATH", preferenceKey);
                    /* set result code */
                    setResult(RESULT_OK);
                    /* return */
                    finish();
                } else
                    Toast.makeText(getApplicationContext(), getString(R.string.settings_folder_only_read), Toast.LENGTH_SHORT).show();
                break;
            /* default action - leave method */
            default:
                accepted = super.onOptionsItemSelected(item);
                break;
        }
        return accepted;
    }

    /* class VisibleDirectoryFilter */
    private class VisibleDirectoryFilter implements FileFilter {
        @Override
        public boolean accept(File file) {
            // Keeps directories only and hides names starting with '.'.
            return file.isDirectory() && file.getName().charAt(0) != '.';
        }
    }

}

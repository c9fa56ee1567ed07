/*
 * Builds the navigation drawer's menu and routes its taps. setup fills a fixed five-item list,
 * binds it to the ListView through MenuAdapter and installs a click listener. A tap on the create
 * item shows a dialog offering a store page; any other item starts its activity with a scene
 * transition from the drawer frame. After a handled tap, a posted runnable closes the drawer 400
 * ms later. That runnable reads the activity field saved by setup, so setup must run before any
 * tap.
 */
package com.fenmedor.popular.ringtones.storage;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.fenmedor.popular.ringtones.R;
import com.fenmedor.popular.ringtones.activity.ActivityDownloads;
import com.fenmedor.popular.ringtones.activity.ActivityFavorites;
import com.fenmedor.popular.ringtones.activity.ActivityRingtones;
import com.fenmedor.popular.ringtones.activity.ActivitySettings;
import com.fenmedor.popular.ringtones.adapter.MenuAdapter;
import com.fenmedor.popular.ringtones.classes.str_menu;

import java.util.ArrayList;
import java.util.List;

public class MenuNavigator {

    private MenuAdapter menuAdapter;
    private ListView listView;
    private Activity activity;

    /**
     * Call this after the activity's layout is set, since it looks up the drawer frame by id; the
     * activity and list view are kept in fields for the delayed close.
     */
    public void setup(final ListView listView, final Activity activity, final DrawerLayout drawerLayout) {
        final List<str_menu> menuItems = new ArrayList<>();
        this.activity = activity;
        this.listView = listView;

        // The first str_menu argument is the id the click switch reads. The ids are 0, 3, 4, 5 and
        // 7, so only 5 has its own case and the others take the default path to their activity
        // class.
        menuItems.add(new str_menu(0, activity.getString(R.string.menu_ringtones), R.drawable.ic_notifications_white_24dp, ActivityRingtones.class));
        menuItems.add(new str_menu(3, activity.getString(R.string.menu_favorites), R.drawable.ic_favorite_menu_24dp, ActivityFavorites.class));
        menuItems.add(new str_menu(4, activity.getString(R.string.menu_downloads), R.drawable.ic_file_download_menu_24dp, ActivityDownloads.class));
        menuItems.add(new str_menu(5, activity.getString(R.string.menu_create), R.mipmap.ic_content_cut_white_24dp, ActivityRingtones.class));
        menuItems.add(new str_menu(7, activity.getString(R.string.menu_settings), R.drawable.ic_settings_white_24dp, ActivitySettings.class));

        final FrameLayout navigationDrawer = (FrameLayout) activity.findViewById(R.id.lv_navigation_drawer);
        // Consumes clicks so they do not reach the views behind the drawer
        navigationDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        menuAdapter = new MenuAdapter(activity, menuItems);
        listView.setAdapter(menuAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {

                // List positions include any header views, so their count is subtracted before
                // indexing menuItems; with one header, tapping position 2 gives index 1, the
                // favorites item.
                index = index - listView.getHeaderViewsCount();

                // An item with a null activity class shows a short toast and skips the drawer
                // close below; each item built above has a class.
                if (menuItems.get(index).getActivity() == null) {
                    Toast.makeText(activity, "I'am working ^_^", Toast.LENGTH_SHORT).show();
                } else {
                    switch (menuItems.get(index).getId()) {
                        // The create item carries ActivityRingtones as its class, but this case
                        // never starts it. It shows a non-cancelable dialog: the positive button
                        // opens the store listing through an ACTION_VIEW intent, and the negative
                        // button only dismisses.
                        case 5: {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);

                            builder.setTitle(R.string.menu_create)
                                    .setMessage(R.string.dialog_create_message)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.dialog_create_download, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                            Intent playIntent = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("https://play.google.com/store/apps/details?id=com.picyap.ringtone.maker"));
                                            activity.startActivity(playIntent);

                                        }
                                    }).setNegativeButton(R.string.dialog_create_no_thanks, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            }).show();

                            break;
                        }
                        default: {
                            Intent intent = new Intent(activity, menuItems.get(index).getActivity());
                            // CLEAR_TOP with SINGLE_TOP reuses an instance of the target already
                            // in the task, finishing the activities above it, instead of stacking
                            // a new copy.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            String transitionName = activity.getString(R.string.transition_menu);

                            // The drawer frame is the shared element; it is paired by the
                            // transition name from resources with the view carrying the same name
                            // in the started activity.
                            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, navigationDrawer, transitionName);

                            ActivityCompat.startActivity(activity, intent, options.toBundle());
                        }
                    }

                    closeDrawerDelayed(view, drawerLayout);
                }
            }
        });

    }

    /**
     * Closes every drawer after 400 ms through the view's message queue, skipping the close when
     * the activity is null or finishing; any exception from closing is printed and swallowed.
     */
    private void closeDrawerDelayed(View view, final DrawerLayout drawerLayout) {
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity != null && !activity.isFinishing()) {
                    try {
                        drawerLayout.closeDrawers();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 400);
    }

}

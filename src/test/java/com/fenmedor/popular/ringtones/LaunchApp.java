/*
 * Runs the app the way a person would and prints the screen they would end up on as text. It
 * starts the splash with a launcher or link intent. For about three seconds it then keeps idling
 * the main looper and builds every activity the app started, in start order, so the last one built
 * is the screen in front. That screen's views are laid out at phone size and walked: visible texts
 * are printed, each list row goes on one line, and a pager shows only its current page. Dialogs
 * still showing and owned by that screen are printed after it.
 */
package com.fenmedor.popular.ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.fenmedor.popular.ringtones.storage.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Launcher, not a test (the default test run leaves it out): starts the app as Android does from the
 * home screen, or from a link, against the server given by -Dapi, and prints what a person would see.
 * mvn test -Dtest=LaunchApp -Dapi=http://127.0.0.1:8080/android/app/ [-Dlink=fenmedor-popular-ringtones://search-rock]
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // Without -Dapi the default baseUrl stays; iconBaseUrl is always rebuilt as its icons/
        // subfolder.
        ApiClient.baseUrl = System.getProperty("api", ApiClient.baseUrl);
        ApiClient.iconBaseUrl = ApiClient.baseUrl + "icons/";
        String link = System.getProperty("link");
        // With no link this is a home-screen launch; otherwise it is ACTION_VIEW with the link as
        // data, as a browser or another app would send it.
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        Activity front = Robolectric.buildActivity(ActivitySplash.class, intent).setup().get();
        // 300 rounds with a 10 ms sleep each give background work at least three seconds to post
        // its results.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric hands back the newest start first: start them in the order the app did
            java.util.LinkedList<Intent> started = new java.util.LinkedList<>();
            // Drains every activity started during this round; addFirst reverses Robolectric's
            // newest-first order.
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) started.addFirst(next);
            for (Intent next : started) {
                // asSubclass throws ClassCastException if a started component is not an Activity.
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                front = Robolectric.buildActivity(type, next).setup().get();
            }
            Thread.sleep(10);
        }
        View root = front.getWindow().getDecorView();
        // Exact 1080 by 1920 specs give the views real sizes; print skips views whose height is 0,
        // so without this layout nothing would print.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("Screen: " + front.getClass().getSimpleName() + (front.isFinishing() ? " (closed)" : "") + " - " + front.getTitle());
        print(root, "  ");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context owner = dialog.getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) owner = ((ContextWrapper) owner).getBaseContext();
            if (dialog.isShowing() && owner == front) {
                System.out.println("Dialog:");
                print(dialog.getWindow().getDecorView(), "  ");
            }
        }
    }

    private static void print(View view, String indent) {
        // Hidden views, zero-height views and the navigation drawer list are skipped, so only what
        // is actually on screen is printed.
        if (view.getVisibility() != View.VISIBLE || view.getHeight() == 0 || view.getId() == R.id.lv_navigation_drawer) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof AbsListView || view instanceof RecyclerView) {
            // Each child of a list is one row; its texts are joined on one line after a "-".
            ViewGroup list = (ViewGroup) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                StringBuilder row = new StringBuilder();
                texts(list.getChildAt(i), row);
                if (row.length() > 0) System.out.println(indent + "-" + row);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                // a pager shows only its current page
                if (!(view instanceof ViewPager) || child.getLeft() == view.getScrollX()) print(child, indent);
            }
        }
    }

    /**
     * Collects texts depth-first, each preceded by a space, so a row with texts A and B gives " A
     * B"; hidden and zero-height views add nothing.
     */
    private static void texts(View view, StringBuilder row) {
        if (view.getVisibility() != View.VISIBLE || view.getHeight() == 0) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) row.append(" ").append(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), row);
        }
    }
}

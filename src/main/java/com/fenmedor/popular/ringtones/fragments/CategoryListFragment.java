/*
 * Shows the category list in a ListView, fetching it once in the background through ApiClient and
 * opening ActivityRingtonesCategory for a tapped row. One promo header and two footers are built
 * once in onCreateView and then swapped in and out. The loading footer shows while a fetch runs,
 * the error footer after a failed one, and the header on resume when the stored promo message is
 * non-empty and not dismissed. After a failure, a CategoryConnectionReceiver reruns loadCategories
 * on CONNECT until a load succeeds or onDestroy unregisters it.
 */
package com.fenmedor.popular.ringtones.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmedor.popular.ringtones.R;
import com.fenmedor.popular.ringtones.activity.ActivityRingtones;
import com.fenmedor.popular.ringtones.activity.ActivityRingtonesCategory;
import com.fenmedor.popular.ringtones.adapter.CategoryAdapter;
import com.fenmedor.popular.ringtones.classes.str_category;
import com.fenmedor.popular.ringtones.storage.ApiClient;
import com.fenmedor.popular.ringtones.storage.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public class CategoryListFragment
  extends Fragment
{
  private CategoryAdapter categoriesAdapter;
  /**
   * Replaced by the fetched list in loadInBackground; row clicks index into whatever list this
   * field holds at that moment.
   */
  private List<str_category> categories;
  /**
   * Non-null only while registered; handleResult creates one only when this is null, so at most
   * one is registered.
   */
  private CategoryConnectionReceiver connectionReceiver;
  private View errorFooter;
  private ListView listView;
  private View loadingFooter;
  private View promoHeader;
  private TextView promoTitle;
  
  /**
   * viewTabs goes into the arguments Bundle rather than a field, so it is restored when the
   * fragment is recreated; onCreateView reads it back with false as the default.
   */
  public static CategoryListFragment newInstance(boolean viewTabs)
  {
    CategoryListFragment fragment = new CategoryListFragment();
    Bundle args = new Bundle();
    args.putBoolean("viewTabs", viewTabs);
    fragment.setArguments(args);
    return fragment;
  }
  
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.list_view_category, container, false);
    boolean viewTabs = getArguments().getBoolean("viewTabs", false);
    // With tabs on, the tab bar is shown and its buttons open ActivityRingtones with the
    // "tab_posotion" extra set to 3 for the new tab and 2 for the popular tab.
    if (viewTabs)
    {
      ((LinearLayout)view.findViewById(R.id.TAB)).setVisibility(View.VISIBLE);
      AppCompatButton newTab = (AppCompatButton)view.findViewById(R.id.TAB_NEW);
      AppCompatButton popularTab = (AppCompatButton)view.findViewById(R.id.TAB_POPULAR);
      newTab.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View clicked)
        {
          startActivity(new Intent(getActivity(), ActivityRingtones.class).putExtra("tab_posotion", 3));
        }
      });
      popularTab.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View clicked)
        {
          startActivity(new Intent(getActivity(), ActivityRingtones.class).putExtra("tab_posotion", 2));
        }
      });
    }
    this.listView = ((ListView)view.findViewById(R.id.RINGTONES_LIST));
    this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
      {
        // ListView positions count header views. With the promo header shown, the first category
        // arrives as position 1 and becomes index 0 here.
        position -= listView.getHeaderViewsCount();
        Intent intent = new Intent(getActivity(), ActivityRingtonesCategory.class);
        intent.putExtra("str_category", categories.get(position));
        startActivity(intent);
      }
    });
    this.categories = new ArrayList<>();
    this.categoriesAdapter = new CategoryAdapter(getActivity(), this.categories);
    Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
    // Each view is inflated against the list for its layout params but not attached; attachment
    // happens below through addHeaderView and addFooterView.
    this.loadingFooter = getActivity().getLayoutInflater().inflate(R.layout.footer_loading, this.listView, false);
    this.errorFooter = getActivity().getLayoutInflater().inflate(R.layout.footer_internet_error, this.listView, false);
    this.promoHeader = getActivity().getLayoutInflater().inflate(R.layout.header_promo, this.listView, false);
    DisplayMetrics metrics = new DisplayMetrics();
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
    int screenHeight = metrics.heightPixels;
    int statusBarHeight = BitmapUtils.getStatusBarHeight(getActivity(), getResources());
    int oneDpInPx = BitmapUtils.dpToPx(getActivity(), 1);
    // This is 48dp plus one pixel. At density 2.0 it is 96 + 1 = 97 px. With a
    // 1920 px screen, a 48 px status bar and dpToPx returning 2, the footer gets 1920 - 48 - 2 -
    // 194 = 1676 px.
    int barHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48.0F, getResources().getDisplayMetrics()) + 1;
    // Stretch the error footer over the remaining screen height
    ((LinearLayout)this.errorFooter.findViewById(R.id.FOOTER_LAYOUT)).getLayoutParams().height = (screenHeight - statusBarHeight - oneDpInPx - barHeight * 2);
    TextView loadingTitle = (TextView)this.loadingFooter.findViewById(R.id.FOOTER_TITLE);
    TextView errorTitle = (TextView)this.errorFooter.findViewById(R.id.FOOTER_TITLE);
    this.promoTitle = ((TextView)this.promoHeader.findViewById(R.id.HEADER_TITLE));
    ImageView promoDone = (ImageView)this.promoHeader.findViewById(R.id.HEADER_DONE);
    loadingTitle.setTypeface(typeface);
    errorTitle.setTypeface(typeface);
    this.promoTitle.setTypeface(typeface);
    promoDone.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View clicked)
      {
        // Dismissing removes the header now and stores message_promo_visible as false, which
        // onResume and RingtoneListFragment both check; commit writes synchronously.
        listView.removeHeaderView(promoHeader);
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        editor.putBoolean("message_promo_visible", false);
        editor.commit();
      }
    });
    String promo = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("message_promo", "");
    this.promoTitle.setText(promo);
    // Header and footers are attached before the adapter is set, then detached until needed
    this.listView.addHeaderView(this.promoHeader, null, false);
    this.listView.addFooterView(this.loadingFooter, null, false);
    this.listView.addFooterView(this.errorFooter, null, false);
    // Adding header and footers before setAdapter makes the ListView wrap the adapter in a header-
    // and footer-aware adapter, which the later add and remove calls rely on.
    this.listView.setAdapter(this.categoriesAdapter);
    this.listView.removeFooterView(this.loadingFooter);
    this.listView.removeFooterView(this.errorFooter);
    this.listView.removeHeaderView(this.promoHeader);
    loadCategories();
    return view;
  }
  
  /**
   * Removing the header before adding it keeps a single copy when the fragment resumes more than
   * once. If visibility was turned off or the message is empty, the header stays detached.
   */
  public void onResume()
  {
    SharedPreferences prefs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
    String promo = prefs.getString("message_promo", "");
    if ((prefs.getBoolean("message_promo_visible", true)) && (!promo.equals("")))
    {
      this.listView.removeHeaderView(this.promoHeader);
      this.listView.addHeaderView(this.promoHeader, null, false);
      this.promoTitle.setText(promo);
    }
    super.onResume();
  }
  
  public void onDestroy()
  {
    unregisterConnectionReceiver();
    super.onDestroy();
  }
  
  /**
   * onPreExecute shows the loading footer, loadInBackground fetches on a worker thread and returns
   * 0 on success or 1 on any exception, and handleResult applies the outcome.
   */
  @SuppressLint({"NewApi"})
  private void loadCategories()
  {
    AsyncTask task = new AsyncTask()
    {
      protected Object doInBackground(Object[] params)
      {
        return loadInBackground((Void[])params);
      }
      
      protected void onPostExecute(Object result)
      {
        handleResult((Integer)result);
      }
      
      protected void handleResult(Integer result)
      {
        super.onPostExecute(result);
        // The result is dropped when there is no activity or it is finishing, since the footer and
        // receiver steps below need a live activity.
        if ((getActivity() == null) || (getActivity().isFinishing())) {
          return;
        }
        listView.removeFooterView(loadingFooter);
        if (result == 0)
        {
          categoriesAdapter.setCategories(categories);
          unregisterConnectionReceiver();
          return;
        }
        listView.addFooterView(errorFooter, null, false);
        // Retry once connectivity comes back
        if (connectionReceiver == null)
        {
          IntentFilter filter = new IntentFilter("internet_status");
          connectionReceiver = new CategoryConnectionReceiver();
          getActivity().registerReceiver(connectionReceiver, filter);
        }
      }
      
      protected Integer loadInBackground(Void... params)
      {
        try
        {
          // Swaps the whole field off the main thread; the adapter sees the new list only when
          // handleResult passes it on.
          categories = new ApiClient().fetchCategories(getActivity()).getCategoriesList();
          return 0;
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        return 1;
      }
      
      protected void onPreExecute()
      {
        // Both footers are removed before the loading footer is added, so a retry replaces the
        // error footer and no footer is attached twice.
        listView.removeFooterView(loadingFooter);
        listView.removeFooterView(errorFooter);
        listView.addFooterView(loadingFooter, null, false);
        super.onPreExecute();
      }
    };
    // From Honeycomb on, the thread pool is named explicitly so this fetch can run alongside other
    // AsyncTasks; older versions fall back to execute.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    {
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
      return;
    }
    task.execute(new Void[0]);
  }
  
  /**
   * Any exception, including one from a missing activity, is swallowed. The field is cleared only
   * after unregistering succeeds.
   */
  private void unregisterConnectionReceiver()
  {
    try
    {
      if (this.connectionReceiver != null)
      {
        getActivity().unregisterReceiver(this.connectionReceiver);
        this.connectionReceiver = null;
      }
    }
    catch (Exception ignored) {}
  }
  
  /**
   * A broadcast without a "command" extra throws inside the try and is only logged. The receiver
   * is not removed before its retry, so it stays registered until a successful load or onDestroy.
   */
  public class CategoryConnectionReceiver
    extends BroadcastReceiver
  {
    public void onReceive(Context context, Intent intent)
    {
      try
      {
        if (intent.getStringExtra("command").equals("CONNECT")) {
          loadCategories();
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
}

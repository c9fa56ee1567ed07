/*
 * Loads a category's ringtones in pages of pageSize, sorted by sortType, and appends each page to
 * one list shared with the adapter. offset advances by pageSize after every successful fetch, so
 * each loadPage call asks for the page after those already held. The scroll listener starts the
 * next page when scrolling stops near the end. The loading flag blocks a new request while one is
 * in flight, after an error, or after the last page. A failed fetch shows the error row and
 * registers a PagedConnectionReceiver that retries on CONNECT.
 */
package com.fenmedor.popular.ringtones.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenmedor.popular.ringtones.R;
import com.fenmedor.popular.ringtones.activity.ActivityRingtoneView;
import com.fenmedor.popular.ringtones.adapter.RingtoneAdapter;
import com.fenmedor.popular.ringtones.classes.str_ringtone;
import com.fenmedor.popular.ringtones.classes.str_ringtones;
import com.fenmedor.popular.ringtones.storage.ApiClient;
import com.fenmedor.popular.ringtones.ui.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class PagedRingtoneFragment
  extends Fragment
{
  private RingtoneAdapter adapter;
  private String categoryName;
  private PagedConnectionReceiver connectionReceiver;
  /**
   * Number of rows from the end at which an idle scroll requests the next page.
   */
  private int loadThreshold = 10;
  /**
   * Cleared only by a full page (result 0). After an error or the last page it stays true, so
   * scrolling alone never requests more.
   */
  private boolean loading;
  /**
   * Start index of the next request; advanced only after a fetch succeeds, so a failed request is
   * retried at the same offset.
   */
  private int offset = 0;
  private int pageSize = 20;
  private RecyclerView recyclerView;
  private List<str_ringtone> ringtones = new ArrayList<>();
  private String sortType;
  
  /**
   * Both values are plain fields, not arguments. onSaveInstanceState and onCreate carry them
   * across recreation, while the loaded list and offset start over from their initial values.
   */
  public static PagedRingtoneFragment newInstance(String categoryName, String sortType)
  {
    PagedRingtoneFragment fragment = new PagedRingtoneFragment();
    fragment.sortType = sortType;
    fragment.categoryName = categoryName;
    return fragment;
  }
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    if (savedInstanceState == null) {
      return;
    }
    if (savedInstanceState.containsKey("ringtones_sort_type")) {
      this.sortType = savedInstanceState.getString("ringtones_sort_type");
    }
    if (savedInstanceState.containsKey("ringtones_cat_name")) {
      this.categoryName = savedInstanceState.getString("ringtones_cat_name");
    }
  }
  
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putString("ringtones_sort_type", this.sortType);
    outState.putString("ringtones_cat_name", this.categoryName);
  }
  
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.list_view, container, false);
    this.recyclerView = ((RecyclerView)view.findViewById(R.id.RINGTONES_LIST));
    final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
    this.recyclerView.setLayoutManager(layoutManager);
    this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
    {
      public void onScrollStateChanged(RecyclerView list, int newState)
      {
        super.onScrollStateChanged(list, newState);
        // Example with threshold 10 and 40 items: first visible 24 plus 6 rows on screen gives 30
        // >= 40 - 10, so a page is requested once the list comes to rest.
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        int visibleCount = list.getChildCount();
        int itemCount = adapter.getItemCount();
        // Load the next page once scrolling stops near the end of the list
        if ((newState == RecyclerView.SCROLL_STATE_IDLE) && (firstVisible + visibleCount >= itemCount - loadThreshold) && (!loading))
        {
          loading = true;
          loadPage();
        }
      }
    });
    if (this.ringtones == null)
    {
      this.ringtones = new ArrayList<>();
      this.offset = 0;
    }
    // A recreated view keeps the existing list and offset, so the loadPage call below fetches the
    // page after those already loaded. This list offers no deletion, so onRingtoneDelete does
    // nothing.
    this.adapter = new RingtoneAdapter(getActivity(), this.ringtones)
    {
      public void onRingtoneClick(str_ringtone ringtone)
      {
        Intent intent = new Intent(getActivity(), ActivityRingtoneView.class).putExtra("str_ringtone", ringtone);
        startActivity(intent);
      }
      
      public void onRingtoneDelete(str_ringtone ringtone) {}
    };
    this.recyclerView.setAdapter(this.adapter);
    this.recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
    loadPage();
    return view;
  }
  
  public void onDestroyView()
  {
    this.adapter.destroyAds();
    super.onDestroyView();
  }
  
  public void onDestroy()
  {
    unregisterConnectionReceiver();
    super.onDestroy();
  }
  
  private void loadPage()
  {
    new AsyncTask()
    {
      protected Object doInBackground(Object[] params)
      {
        return loadPageInBackground((Void[])params);
      }
      
      protected void onPostExecute(Object result)
      {
        handleResult((Integer)result);
      }
      
      // 0: full page loaded, 1: request failed, 2: last page loaded
      protected void handleResult(Integer result)
      {
        super.onPostExecute(result);
        if ((getActivity() == null) || (getActivity().isFinishing())) {
          return;
        }
        switch (result)
        {
        case 0: 
          adapter.setRingtones(ringtones);
          loading = false;
          unregisterConnectionReceiver();
          break;
        case 1: 
          // The loading flag is left true, so only the receiver's retry can request this page
          // again.
          adapter.setShowLoadingAndError(false, true);
          if (connectionReceiver == null)
          {
            IntentFilter filter = new IntentFilter("internet_status");
            connectionReceiver = new PagedConnectionReceiver();
            getActivity().registerReceiver(connectionReceiver, filter);
          }
          break;
        case 2: 
          // A short page ends paging: its items are shown, the loading and error rows are hidden,
          // and loading stays true so no further page is requested.
          adapter.setRingtones(ringtones);
          adapter.setShowLoadingAndError(false, false);
          unregisterConnectionReceiver();
          break;
        default: 
          break;
        }
      }
      
      protected Integer loadPageInBackground(Void... params)
      {
        try
        {
          // Example with pageSize 20 and 45 ringtones: offsets 0 and 20 return 20 items each
          // (result 0), and offset 40 returns 5 (result 2), leaving offset at 60. An exception
          // from the fetch skips both the append and the offset step.
          str_ringtones page = new ApiClient().fetchRingtoneList(categoryName, offset, pageSize, null, sortType, getActivity());
          ringtones.addAll(page.getRingtonesList());
          offset += pageSize;
          if (page.getRingtonesList().size() == pageSize)
          {
            return 0;
          }
          return 2;
        }
        catch (Exception e)
        {
          e.printStackTrace();
          return 1;
        }
      }
      
      protected void onPreExecute()
      {
        // loading is set here as well because loadPage is also called from onCreateView and the
        // receiver, not only from the scroll listener.
        adapter.setShowLoadingAndError(true, false);
        loading = true;
        super.onPreExecute();
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
  }
  
  /**
   * Errors are swallowed; the field is cleared only after a successful unregister, and a null
   * field makes the call a no-op.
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
   * Handles "internet_status" broadcasts; one without a "command" extra throws inside the try and
   * is only logged.
   */
  public class PagedConnectionReceiver
    extends BroadcastReceiver
  {
    public void onReceive(Context context, Intent intent)
    {
      try
      {
        if (intent.getStringExtra("command").equals("CONNECT")) {
          // Retries from the current offset, which was not advanced by the failed attempt. The
          // receiver is removed before the retry and registered again only if the retry fails,
          // so a second broadcast starts no second load.
          unregisterConnectionReceiver();
          loadPage();
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
}

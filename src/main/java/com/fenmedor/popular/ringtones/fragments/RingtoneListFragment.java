/*
 * Shows one complete ringtone list, fetched in a single request on a worker thread: featured,
 * popular or new, chosen by ringtonesType 1, 2 or 3. The adapter starts in the loading state and
 * ends showing either the fetched list or an error row. A failure also registers a
 * RingtoneConnectionReceiver that reruns the load on CONNECT until one succeeds or the fragment is
 * destroyed. The adapter header is turned on when the stored promo message is non-empty and not
 * dismissed.
 */
package com.fenmedor.popular.ringtones.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenmedor.popular.ringtones.MobogemApp;
import com.fenmedor.popular.ringtones.R;
import com.fenmedor.popular.ringtones.activity.ActivityRingtoneView;
import com.fenmedor.popular.ringtones.adapter.RingtoneAdapter;
import com.fenmedor.popular.ringtones.classes.str_ringtone;
import com.fenmedor.popular.ringtones.storage.ApiClient;
import com.fenmedor.popular.ringtones.ui.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class RingtoneListFragment
  extends Fragment
{
  private RingtoneAdapter adapter;
  private RingtoneConnectionReceiver connectionReceiver;
  private RecyclerView recyclerView;
  private List<str_ringtone> ringtones;
  private int ringtonesType;
  
  /**
   * ringtonesType is a plain field, not an argument; onSaveInstanceState and onCreate keep it
   * across recreation. A fragment made without newInstance has type 0, which loadInBackground
   * treats as a failure.
   */
  public static RingtoneListFragment newInstance(int ringtonesType)
  {
    RingtoneListFragment fragment = new RingtoneListFragment();
    fragment.ringtonesType = ringtonesType;
    return fragment;
  }
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    if ((savedInstanceState == null) || (!savedInstanceState.containsKey("ringtones_type_id"))) {
      return;
    }
    this.ringtonesType = savedInstanceState.getInt("ringtones_type_id");
  }
  
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putInt("ringtones_type_id", this.ringtonesType);
  }
  
  public void onDestroy()
  {
    unregisterConnectionReceiver();
    super.onDestroy();
  }
  
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.list_view, container, false);
    this.recyclerView = ((RecyclerView)view.findViewById(R.id.RINGTONES_LIST));
    this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    this.ringtones = new ArrayList<>();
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
    // Uses the same settings keys as CategoryListFragment, so dismissing the promo there also
    // keeps this header off.
    SharedPreferences prefs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
    String promo = prefs.getString("message_promo", "");
    if ((prefs.getBoolean("message_promo_visible", true)) && (!promo.equals(""))) {
      this.adapter.setShowHeader(true);
    }
    this.adapter.setShowLoading(true);
    // Only the featured list (type 1) turns on automatic activity tracking on the application's
    // tracker.
    if (this.ringtonesType == 1) {
      ((MobogemApp)getActivity().getApplication()).getTracker().enableAutoActivityTracking(true);
    }
    loadRingtones();
    return view;
  }
  
  public void onDestroyView()
  {
    this.adapter.destroyAds();
    super.onDestroyView();
  }
  
  private void loadRingtones()
  {
    new AsyncTask()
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
        if ((getActivity() == null) || (getActivity().isFinishing())) {
          return;
        }
        // Success shows the list and drops any retry receiver. Failure keeps the error row and
        // registers a receiver only if none exists, so repeated failures leave a single one
        // registered.
        boolean showError;
        if (result == 0)
        {
          adapter.setRingtones(ringtones);
          unregisterConnectionReceiver();
          showError = false;
        }
        else
        {
          showError = true;
          // Retry once connectivity comes back
          if (connectionReceiver == null)
          {
            IntentFilter filter = new IntentFilter("internet_status");
            connectionReceiver = new RingtoneConnectionReceiver();
            getActivity().registerReceiver(connectionReceiver, filter);
          }
        }
        adapter.setShowLoadingAndError(false, showError);
      }
      
      protected Integer loadInBackground(Void... params)
      {
        try
        {
          // Each case replaces the whole ringtones field with a fresh list. Any type other than 1,
          // 2 or 3 breaks out and returns 1, as does any exception, so the error row is shown.
          ApiClient apiClient = new ApiClient();
          switch (ringtonesType)
          {
          case 1: 
            ringtones = apiClient.fetchFeatured().getRingtonesList();
            return 0;
          case 2: 
            ringtones = apiClient.fetchPopular().getRingtonesList();
            return 0;
          case 3: 
            ringtones = apiClient.fetchNew().getRingtonesList();
            return 0;
          default: 
            break;
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        return 1;
      }
      
      protected void onPreExecute()
      {
        // Every attempt, retries included, first shows the loading row and hides a previous error.
        adapter.setShowLoadingAndError(true, false);
        super.onPreExecute();
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
  }
  
  /**
   * Errors are swallowed; the field is cleared only after a successful unregister.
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
   * is not removed before its retry, so it stays registered until a load succeeds or onDestroy
   * runs.
   */
  public class RingtoneConnectionReceiver
    extends BroadcastReceiver
  {
    public void onReceive(Context context, Intent intent)
    {
      try
      {
        if (intent.getStringExtra("command").equals("CONNECT")) {
          loadRingtones();
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
}

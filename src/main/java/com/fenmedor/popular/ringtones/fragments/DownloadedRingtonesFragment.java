/*
 * Loads the saved downloads on a worker thread into a RecyclerView adapter, then hides the loading
 * state and shows the empty state when nothing was found. The list field is replaced by the loaded
 * list and later shrunk in place by deletions. Each deletion also removes the stored record and
 * the file before refreshing the adapter.
 */
package com.fenmedor.popular.ringtones.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenmedor.popular.ringtones.R;
import com.fenmedor.popular.ringtones.activity.ActivityRingtoneView;
import com.fenmedor.popular.ringtones.activity.ActivityRingtones;
import com.fenmedor.popular.ringtones.adapter.RingtoneAdapter;
import com.fenmedor.popular.ringtones.classes.str_ringtone;
import com.fenmedor.popular.ringtones.ui.DividerItemDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists ringtones already saved on the device through ActivityRingtones.dataHelper and offers
 * deletion behind a confirmation. There is no network load, so no connection receiver is used.
 */
public class DownloadedRingtonesFragment
  extends Fragment
{
  private RingtoneAdapter adapter;
  /**
   * Starts empty so the adapter has a list before loading finishes; loadInBackground then replaces
   * it with the list from getDownloads.
   */
  private List<str_ringtone> downloadedRingtones;
  private RecyclerView recyclerView;
  
  public static DownloadedRingtonesFragment newInstance()
  {
    return new DownloadedRingtonesFragment();
  }
  
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.list_view, container, false);
    this.recyclerView = ((RecyclerView)view.findViewById(R.id.RINGTONES_LIST));
    this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    this.downloadedRingtones = new ArrayList<>();
    this.adapter = new RingtoneAdapter(getActivity(), true, this.downloadedRingtones)
    {
      public void onRingtoneClick(str_ringtone ringtone)
      {
        Intent intent = new Intent(getActivity(), ActivityRingtoneView.class).putExtra("str_ringtone", ringtone);
        startActivity(intent);
      }
      
      public void onRingtoneDelete(final str_ringtone ringtone)
      {
        // setCancelable(false) means the dialog closes only through its buttons; the cancel button
        // does nothing beyond closing it.
        new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme).setTitle(R.string.dialog_remove_ringtone_title).setMessage(getString(R.string.dialog_remove_ringtone_text, ringtone.getTitle())).setCancelable(false).setPositiveButton(R.string.dialog_rate_done, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            // On confirm, the download record is removed and the file at its download path is
            // deleted, with the result ignored. The item then leaves the list and the adapter is
            // refreshed, and the empty state is switched on when the last item goes.
            ActivityRingtones.dataHelper.removeDownload(ringtone);
            new File(ringtone.getDownloadPath()).delete();
            downloadedRingtones.remove(ringtone);
            adapter.setRingtones(downloadedRingtones);
            if (downloadedRingtones.size() == 0) {
              adapter.setShowEmpty(true);
            }
          }
        }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which) {}
        }).show();
      }
    };
    this.recyclerView.setAdapter(this.adapter);
    this.recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
    loadDownloaded();
    return view;
  }
  
  public void onDestroyView()
  {
    // Ads held by the adapter are destroyed with the view, before the superclass tears it down.
    this.adapter.destroyAds();
    super.onDestroyView();
  }
  
  private void loadDownloaded()
  {
    // Always runs on the thread pool executor, with no platform version check.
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
        // A failed load leaves showEmpty false, so only the loading indicator is turned off. The
        // empty state appears only after a successful load that returns zero downloads.
        boolean showEmpty = false;
        if (result == 0)
        {
          adapter.setRingtones(downloadedRingtones);
          if (downloadedRingtones.size() == 0) {
            showEmpty = true;
          }
        }
        adapter.setShowLoadingAndEmpty(false, showEmpty);
      }
      
      protected Integer loadInBackground(Void... params)
      {
        try
        {
          downloadedRingtones = ActivityRingtones.dataHelper.getDownloads();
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
        // Shows the loading state and clears any empty state before the worker thread starts.
        adapter.setShowLoadingAndEmpty(true, false);
        super.onPreExecute();
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
  }
}

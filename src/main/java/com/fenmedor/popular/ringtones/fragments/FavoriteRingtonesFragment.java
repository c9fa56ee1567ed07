/*
 * Shows the user's favourite ringtones in a vertical list. onCreateView builds a RingtoneAdapter
 * over an empty list and starts a background load from the shared ActivityRingtones.dataHelper.
 * When that load ends, and only if the fragment's activity is still running, the loaded list
 * replaces the shown one and the loading row gives way to the rows or the empty row. Deleting a
 * row first asks for confirmation, then removes the ringtone from storage and from the list.
 * Tapping a row opens the ringtone screen.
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

import java.util.ArrayList;
import java.util.List;

public class FavoriteRingtonesFragment extends Fragment {


    private RecyclerView recyclerView;
    private RingtoneAdapter adapter;

    /**
     * Starts as the empty list handed to the adapter and is then replaced by the list getFavorites
     * returns. It is written on a background thread in doInBackground and read in onPostExecute,
     * which AsyncTask runs on the main thread after the background work ends.
     */
    private List<str_ringtone> ringtones;

    public static FavoriteRingtonesFragment newInstance() {
        return new FavoriteRingtonesFragment();
    }

    /**
     * Kept public and without arguments because Android recreates fragments through such a
     * constructor.
     */
    public FavoriteRingtonesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_view, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.RINGTONES_LIST);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // An empty list lets the adapter draw its loading row before any data has arrived.
        ringtones = new ArrayList<>();
        adapter = new RingtoneAdapter(getActivity(), true, ringtones) {
            @Override
            public void onRingtoneDelete(final str_ringtone ringtone) {
                // setCancelable(false) leaves the two buttons as the only way to close the dialog;
                // back or a tap outside does nothing.
                new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme).setTitle(R.string.dialog_remove_ringtone_title).setMessage(getString(R.string.dialog_remove_ringtone_text, ringtone.getTitle())).setCancelable(false).setPositiveButton(R.string.dialog_rate_done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Storage is changed first, then the list, then the adapter is refreshed.
                        // Removing the only favourite leaves size 0, which switches the adapter to
                        // its empty row.
                        ActivityRingtones.dataHelper.removeFavorite(ringtone);
                        // List.remove(Object) drops only the first element equal to the ringtone.
                        ringtones.remove(ringtone);
                        adapter.setRingtones(ringtones);
                        if (ringtones.size() == 0)
                            adapter.setShowEmpty(true);
                    }
                }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    // Cancel only closes the dialog, which AlertDialog buttons do by themselves.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).show();
            }

            @Override
            public void onRingtoneClick(str_ringtone ringtone) {
                // The ringtone travels as a serializable extra under the key "str_ringtone"; the
                // tests build the ringtone screen with the same key.
                Intent intent = new Intent(getActivity(), ActivityRingtoneView.class)
                        .putExtra("str_ringtone", ringtone);

                startActivity(intent);
            }
        };

        recyclerView.setAdapter(adapter);
        // The RecyclerView is inflated anew on each onCreateView, so the decoration is added once
        // per view.
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));

        // The load starts only after the adapter is attached, because onPreExecute shows its
        // loading row on that adapter.
        loadRingtones();
        return view;
    }

    @Override
    public void onDestroyView() {
        // onDestroyView only follows an onCreateView that built a view, so the adapter is set by
        // then.
        adapter.destroyAds();
        super.onDestroyView();
    }

    private void loadRingtones() {
        // THREAD_POOL_EXECUTOR lets this load run alongside other AsyncTasks instead of waiting
        // behind them on the default serial executor.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                // Loading on, empty off, while the fetch runs.
                adapter.setShowLoadingAndEmpty(true, false);
                super.onPreExecute();
            }

            @Override
            protected Integer doInBackground(Void... params) {
                // 0 means loaded and 1 means failed. Any exception gives 1 and leaves ringtones as
                // it was before the call.
                try {
                    ringtones = ActivityRingtones.dataHelper.getFavorites();
                    return 0;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return 1;
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                // When the activity is gone or finishing, the adapter and its views are left
                // alone.
                if (getActivity() == null || getActivity().isFinishing()) return;

                // On failure isEmpty stays false: a throw in getFavorites gives result 1, and so
                // setShowLoadingAndEmpty(false, false) removes the loading row without showing the
                // empty row.
                boolean isEmpty = false;

                if (result == 0) {
                    adapter.setRingtones(ringtones);
                    // With zero favourites this gives setShowLoadingAndEmpty(false, true).
                    isEmpty = ringtones.size() == 0;
                }
                adapter.setShowLoadingAndEmpty(false, isEmpty);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }



}

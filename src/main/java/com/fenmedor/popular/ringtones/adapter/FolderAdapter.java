/*
 * Lists folders as rows with an accent-tinted folder icon. Row 0 always shows the "folder up"
 * label instead of the name of the File stored there, but getFile(0) still returns that File to
 * the caller. The count is cached and updated only through setFiles.
 */
package com.fenmedor.popular.ringtones.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenmedor.popular.ringtones.R;
import com.fenmedor.popular.ringtones.storage.BitmapUtils;

import java.io.File;
import java.util.ArrayList;

public class FolderAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<File> files;
    private int count;
    private Typeface typeface;

    public FolderAdapter(Context context, ArrayList<File> files) {
        this.context = context;
        this.files = files;
        // A null list gives zero rows.
        this.count = files == null ? 0 : files.size();

        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
    }

    public void setFiles(ArrayList<File> files) {
        this.files = files;
        this.count = files == null ? 0 : files.size();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int i) {
        return getFile(i);
    }

    public File getFile(int i) {
        return files.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        FolderViewHolder holder;

        if (view == null) {
            view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_menu, parent, false);

            holder = new FolderViewHolder();
            holder.title = (TextView) view.findViewById(R.id.ITEM_TITLE);
            holder.title.setTypeface(typeface);
            // The tinted folder icon is the same for every row, so it is set once when the row is
            // inflated and not on each bind.
            holder.title.setCompoundDrawablesWithIntrinsicBounds(BitmapUtils.tintDrawable(ContextCompat.getDrawable(context, R.drawable.ic_folder_white_24dp), ContextCompat.getColor(context, R.color.colorAccent)), null, null, null);

            view.setTag(holder);
        } else {
            holder = (FolderViewHolder) view.getTag();
        }

        // The first entry navigates to the parent folder
        if (position == 0) {
            holder.title.setText(context.getString(R.string.settings_folder_up));
        } else {
            // Rows from 1 up show only the last path segment, such as "Music" for "/sdcard/Music".
            holder.title.setText(files.get(position).getName());
        }

        return view;
    }

    private class FolderViewHolder {
        TextView title;
    }
}

/*
 * Binds contacts to the ringtone row layout with the rating bar hidden. Each row shows the
 * contact's display name, the file name of their custom ringtone, and their photo or a person icon
 * over a background chosen by name length. The list and its cached count are replaced only through
 * setContacts.
 */
package com.fenmedor.popular.ringtones.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.fenmedor.popular.ringtones.R;
import com.fenmedor.popular.ringtones.storage.BitmapUtils;
import com.fenmedor.popular.ringtones.classes.str_contact;

import java.io.File;
import java.util.List;

public class ContactAdapter extends BaseAdapter {
    private Context context;
    private List<str_contact> contacts;
    private int count;
    private Typeface typeface;

    public ContactAdapter(Context context, List<str_contact> contacts) {
        this.context = context;
        this.contacts = contacts;
        // Unlike the other adapters, there is no null check here, so the list passed in must not
        // be null.
        this.count = contacts.size();

        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
    }

    @Override
    public Object getItem(int i) {
        return getContact(i);
    }

    public void setContacts(List<str_contact> contacts) {
        this.contacts = contacts;
        this.count = contacts.size();
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int i) {
        // Rows have no stable id, so the position serves as the id.
        return i;
    }

    @Override
    public int getCount() {
        return count;
    }

    public str_contact getContact(int i) {
        return contacts.get(i);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ContactViewHolder holder;

        if (view == null) {
            view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_ringtone, parent, false);

            holder = new ContactViewHolder();

            holder.icon = (ImageView) view.findViewById(R.id.ITEM_ICON);
            holder.title = (TextView) view.findViewById(R.id.ITEM_TITLE);
            holder.subtitle = (TextView) view.findViewById(R.id.ITEM_SUBTITLE);
            holder.rating = (RatingBar) view.findViewById(R.id.ITEM_RATING);

            holder.title.setTypeface(typeface);
            holder.subtitle.setTypeface(typeface);

            // The shared row layout has a rating bar that contacts do not use, so it is hidden
            // once when the row is inflated.
            holder.rating.setVisibility(View.GONE);

            view.setTag(holder);
        } else {
            holder = (ContactViewHolder) view.getTag();
        }

        str_contact contact = contacts.get(position);

        holder.title.setText(contact.getDisplay_name());

        if (contact.getCustom_ringtone() != null) {
            try {
                // The ringtone URI string is resolved to a file path, and only the name is shown:
                // a path ending in "/Ringtones/bell.mp3" shows "bell.mp3". Any failure to parse,
                // resolve or build the File leaves the subtitle empty.
                File file = new File(BitmapUtils.getPath(context, Uri.parse(contact.getCustom_ringtone())));
                holder.subtitle.setText(file.getName());
            } catch (Exception e) {
                holder.subtitle.setText("");
            }
        } else {
            // The subtitle is cleared explicitly because a recycled row would otherwise keep the
            // previous contact's ringtone name.
            holder.subtitle.setText("");
        }

        if (contact.getImage() != null) {
            // A contact photo fills the icon with cropping; without one, the person icon is
            // centered at its own size.
            holder.icon.setImageBitmap(contact.getImage());
            holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            holder.icon.setImageResource(R.mipmap.ic_person_white_24dp);
            holder.icon.setScaleType(ImageView.ScaleType.CENTER);
        }

        // As in the category rows, the name length modulo 10 picks one of ten backgrounds, so
        // "Anna" (4) gets ringtone_4.
        switch (contact.getDisplay_name().length() % 10) {
            case 9:
                holder.icon.setBackgroundResource(R.drawable.ringtone_9);
                break;
            case 8:
                holder.icon.setBackgroundResource(R.drawable.ringtone_8);
                break;
            case 7:
                holder.icon.setBackgroundResource(R.drawable.ringtone_7);
                break;
            case 6:
                holder.icon.setBackgroundResource(R.drawable.ringtone_6);
                break;
            case 5:
                holder.icon.setBackgroundResource(R.drawable.ringtone_5);
                break;
            case 4:
                holder.icon.setBackgroundResource(R.drawable.ringtone_4);
                break;
            case 3:
                holder.icon.setBackgroundResource(R.drawable.ringtone_3);
                break;
            case 2:
                holder.icon.setBackgroundResource(R.drawable.ringtone_2);
                break;
            case 1:
                holder.icon.setBackgroundResource(R.drawable.ringtone_1);
                break;
            case 0:
                holder.icon.setBackgroundResource(R.drawable.ringtone_0);
                break;
        }

        return view;
    }

    private class ContactViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView subtitle;
        public RatingBar rating;
    }

}

/*
 * Binds menu entries to rows, each showing the entry's title and its icon tinted with the accent
 * color. The list and count are fixed at construction, since there is no setter.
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
import com.fenmedor.popular.ringtones.classes.str_menu;

import java.util.List;

public class MenuAdapter extends BaseAdapter {
    private Context context;
    private List<str_menu> menus;
    private int count;
    private Typeface typeface;

    public MenuAdapter(Context context, List<str_menu> menus) {
        this.context = context;
        this.menus = menus;
        // A null list gives zero rows.
        this.count = menus == null ? 0 : this.menus.size();

        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        return menus.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id comes from the menu entry's own id, not its position.
        return menus.get(position).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        MenuViewHolder holder;

        if (view == null) {
            view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_menu, parent, false);

            holder = new MenuViewHolder();
            holder.title = (TextView) view.findViewById(R.id.ITEM_TITLE);
            holder.title.setTypeface(typeface);

            view.setTag(holder);
        } else {
            holder = (MenuViewHolder) view.getTag();
        }

        str_menu menu = menus.get(position);
        holder.title.setText(menu.getTitle());
        // Unlike the folder rows, each entry has its own icon, so the drawable is fetched and
        // tinted on every bind, with recycled rows included.
        holder.title.setCompoundDrawablesWithIntrinsicBounds(BitmapUtils.tintDrawable(ContextCompat.getDrawable(context, menu.getIcon()), ContextCompat.getColor(context, R.color.colorAccent)), null, null, null);

        return view;
    }

    private class MenuViewHolder {
        public TextView title;
    }
}

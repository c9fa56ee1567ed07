/*
 * Binds a list of categories to rows that show the category name in Roboto and a rounded icon. The
 * icon is loaded through Universal Image Loader from ApiClient.iconBaseUrl plus the category's
 * icon path, over one of ten background drawables chosen by the length of the name. The row count
 * is cached in count by the constructor and setCategories, so a new list must be passed through
 * setCategories rather than changed in place.
 */
package com.fenmedor.popular.ringtones.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.fenmedor.popular.ringtones.R;
import com.fenmedor.popular.ringtones.classes.str_category;
import com.fenmedor.popular.ringtones.storage.ApiClient;

import java.util.List;

public class CategoryAdapter extends BaseAdapter {
    private Context context;
    private List<str_category> categories;
    private int count;
    private Typeface typeface;
    private DisplayImageOptions displayOptions;

    public CategoryAdapter(Context context, List<str_category> categories) {
        this.context = context;
        this.categories = categories;
        // A null list gives zero rows, so getItem and getView are never asked for a position.
        this.count = categories == null ? 0 : categories.size();

        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");

        // The image loader is a process-wide singleton, so only the first adapter created
        // initializes it with default settings.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
        }

        // The bell icon is shown while loading, for an empty URL and on failure. Images are cached
        // in memory and on disk, and RGB_565 uses two bytes per pixel instead of four.
        displayOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(80))
                .showImageOnLoading(R.mipmap.ic_bell_white_24dp)
                .showImageForEmptyUri(R.mipmap.ic_bell_white_24dp)
                .showImageOnFail(R.mipmap.ic_bell_white_24dp)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    public void setCategories(List<str_category> categories) {
        this.categories = categories;
        this.count = categories == null ? 0 : categories.size();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the category's own id rather than its position.
        return categories.get(position).getCat_id();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        CategoryViewHolder holder;

        // A recycled row keeps its holder in the view tag, which avoids repeated findViewById
        // calls and the typeface setup.
        if (view == null) {
            view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_category, parent, false);

            holder = new CategoryViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.ITEM_ICON);
            holder.title = (TextView) view.findViewById(R.id.ITEM_TITLE);
            holder.title.setTypeface(typeface);

            view.setTag(holder);
        } else {
            holder = (CategoryViewHolder) view.getTag();
        }

        // The anonymous listener below can only use a final local, so the holder is copied into
        // one.
        final CategoryViewHolder finalHolder = holder;

        String icon = ApiClient.iconBaseUrl + categories.get(position).getIcon();
        ImageLoader.getInstance().displayImage(icon, holder.icon, displayOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                // On failure the bell placeholder stays centered at its own size instead of being
                // stretched.
                finalHolder.icon.setScaleType(ImageView.ScaleType.CENTER);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                // A real bitmap fills the circle with cropping; with no bitmap, the placeholder is
                // centered like on failure.
                if (bitmap != null) {
                    finalHolder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else {
                    finalHolder.icon.setScaleType(ImageView.ScaleType.CENTER);
                }
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });


        // The background comes from the name length modulo 10, which is always 0 to 9, so every
        // name gets one of the ten drawables. For example, "Jazz" (4) gets ringtone_4 and "Hip Hop
        // Music" (13) gets ringtone_3.
        switch (categories.get(position).getCategory_name().length() % 10) {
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

        holder.title.setText(categories.get(position).getCategory_name());

        return view;
    }

    private class CategoryViewHolder {
        public ImageView icon;
        public TextView title;
    }
}

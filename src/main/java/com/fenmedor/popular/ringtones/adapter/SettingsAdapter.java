/*
 * Feeds a list of settings entries to an AdapterView, one text row per entry. Each row shows an
 * HTML-formatted name with an optional subtitle and an accent-tinted icon to the left. The item
 * count is cached in the constructor and in setSettings, so a new list must go through setSettings
 * for the count to follow it.
 */
package com.fenmedor.popular.ringtones.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenmedor.popular.ringtones.R;
import com.fenmedor.popular.ringtones.classes.str_settings;
import com.fenmedor.popular.ringtones.storage.BitmapUtils;

import java.util.List;

public class SettingsAdapter extends BaseAdapter
{
  private List<str_settings> settings;

  private Context context;

  private Typeface typeface;

  /**
   * Cached size of settings. Edits made to the list outside setSettings do not change it.
   */
  private int count;

  public SettingsAdapter(Context context, List<str_settings> settings)
  {
    this.context=context;
    this.settings =settings;
    this.count = settings==null?0:settings.size();
    // The Roboto font is loaded from assets once per adapter and shared by every row.
    this.typeface=Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
  }
  public void setSettings(List<str_settings> settings)
  {
    this.settings=settings;
    this.count = settings==null?0:settings.size();
    notifyDataSetChanged();
  }
  @Override
  public int getCount() {
    return count;
  }
  @Override
  public Object getItem(int position) {
    return settings.get(position);
  }
  @Override
  public long getItemId(int position) {
    // Row ids come from each setting's own id rather than its position.
    return settings.get(position).getId();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    ViewHolder viewHolder;
    // New views are inflated and styled only when no recycled view is passed in. A recycled view
    // carries its holder in its tag.
    if (convertView == null){
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.item_settings, parent, false);

      viewHolder = new ViewHolder();
      viewHolder.title=(TextView) convertView.findViewById(R.id.ITEM_TITLE);
      // заполняем шрифтом
      viewHolder.title.setTypeface(typeface);
      // заполняем холдер
      convertView.setTag(viewHolder);
    }else {
      viewHolder = (ViewHolder) convertView.getTag();
    }

    str_settings setting = settings.get(position);

    // For example, name Sound with sub On gives Sound<br><i><small>On, which shows the subtitle in
    // small italics on a second line. A null sub shows the name alone.
    viewHolder.title.setText(Html.fromHtml(setting.getName()+
            (setting.getSub()!=null?"<br><i><small>"+setting.getSub():"")));
    // The setting's icon resource is tinted with colorAccent and placed to the left of the text.
    viewHolder.title.setCompoundDrawablesWithIntrinsicBounds(BitmapUtils.tintDrawable(ContextCompat.getDrawable(context, setting.getIcon()), ContextCompat.getColor(context, R.color.colorAccent)),null,null,null);

    return convertView;
  }

  private class ViewHolder
  {
    public TextView title;
  }
}

/*
 * Turns a list of ringtones into RecyclerView rows, mixing in native ad slots and optional header,
 * empty, no-result, error and loading rows. Each state change runs rebuildRows, which refills the
 * rows list from the current ringtones and flags, and then calls notifyDataSetChanged.
 * getItemCount, getItemViewType and the bind methods all read that rows list by position. Ad rows
 * hold only an index into adLoaders. The NativeAd behind that index is created and requested the
 * first time the row is bound, and its load callback rebinds the whole list. Subclasses decide
 * what a ringtone click or delete does.
 */
package com.fenmedor.popular.ringtones.adapter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatRatingBar;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenmedor.popular.ringtones.MobogemApp;
import com.fenmedor.popular.ringtones.R;
import com.fenmedor.popular.ringtones.classes.str_ringtone;
import com.fenmedor.popular.ringtones.storage.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class RingtoneAdapter extends RecyclerView.Adapter<RingtoneAdapter.BaseHolder>
{
  // Параметры
  private Activity activity;
  private List<str_ringtone> ringtones;
  /**
   * Flags that decide which extra rows rebuildRows adds. showDelete is set only by the
   * constructors, so every ringtone holder in one adapter uses the same layout.
   */
  private boolean showDelete,showLoading,showError,showHeader,showEmpty,showNoResult;
  /**
   * This list grows as ad slots are needed and is never shrunk, so the slot at a given index keeps
   * its NativeAd across rebuilds.
   */
  private List<RingtoneAdapter.AdLoader> adLoaders;

  // Для спаравшивания элементов
  private List<RingtoneAdapter.Row> rows;
  /**
   * These values are stored in Row.viewType.
   */
  private final int viewTypeRingtone=0,
          viewTypeAd=1,
          viewTypeLoading=2,
          viewTypeError=3,
          viewTypeHeader=4,
          viewTypeEmpty=5,
          viewTypeNoResult=6;
  // First ad goes in when the list reaches adStartPosition rows, then one every adInterval rows
  private int adStartPosition=4, adInterval=10;


  /**
   * Rows are built right away, so the adapter can report its count before any setter is called.
   */
  public RingtoneAdapter(Activity activity, boolean showDelete,
                         List<str_ringtone> ringtones)
  {
    adLoaders=new ArrayList<>();
    this.activity =activity;
    this.showDelete=showDelete;
    this.ringtones =ringtones;
    rebuildRows(ringtones);
  }
  /**
   * Same as the other constructor with showDelete false, so ringtone rows show a rating bar
   * instead of a delete button.
   */
  public RingtoneAdapter(Activity activity, List<str_ringtone> ringtones)
  {
    adLoaders=new ArrayList<>();
    this.activity =activity;
    this.showDelete=false;
    this.ringtones =ringtones;
    rebuildRows(ringtones);
  }
  /**
   * Destroys each NativeAd that has been created and skips loaders whose ad was never requested.
   * The loaders and their ad references stay in adLoaders.
   */
  public void destroyAds()
  {
    for(int i=0; adLoaders!=null && i<adLoaders.size(); i++)
    {
      if(adLoaders.get(i).getAd()==null) continue;
      adLoaders.get(i).getAd().destroy();
    }
  }
  //-------------------------------------------------------------------------- БАЗОВЫЕ МЕТОДЫ --------
  // Меняем лист
  public void setRingtones(List<str_ringtone> ringtones)
  {
    // The list is stored as given, not copied, so later edits to it appear only after another
    // rebuild through one of these setters.
    this.ringtones =ringtones;
    rebuildRows(ringtones);
    notifyDataSetChanged();
  }
  // ПРогрузка
  public void setShowLoading(boolean showLoading)
  {
    this.showLoading =showLoading;
    rebuildRows(ringtones);
    notifyDataSetChanged();
  }
  public void setShowLoadingAndEmpty(boolean showLoading, boolean showEmpty)
  {
    // Both flags change before a single rebuild, so the list is rebuilt and redrawn once instead
    // of twice.
    this.showLoading =showLoading;
    this.showEmpty =showEmpty;
    rebuildRows(ringtones);
    notifyDataSetChanged();
  }
  public void setShowLoadingAndError(boolean showLoading, boolean showError)
  {
    this.showLoading =showLoading;
    this.showError =showError;
    rebuildRows(ringtones);
    notifyDataSetChanged();
  }
  public void setShowEmpty(boolean showEmpty)
  {
    this.showEmpty =showEmpty;
    rebuildRows(ringtones);
    notifyDataSetChanged();
  }
  public void setShowNoResult(boolean showNoResult)
  {
    this.showNoResult =showNoResult;
    rebuildRows(ringtones);
    notifyDataSetChanged();
  }
  public void setShowHeader(boolean showHeader)
  {
    this.showHeader =showHeader;
    rebuildRows(ringtones);
    notifyDataSetChanged();
  }
  // Количество элементов
  @Override
  public int getItemCount()
  {
    // Counts every row, including ad, header and footer rows, not just ringtones.
    return rows==null?0:rows.size();
  }
  // RecyclerViewMetos----------
  @Override
  public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    return createItemHolder(parent, viewType);
  }
  @Override
  public void onBindViewHolder(BaseHolder holder, int position)
  {
    bindItemHolder(holder, position);
  }
  // Сброс колекции и создание с Реклам
  private void rebuildRows(List<str_ringtone> ringtones)
  {
    // lastAdSize starts at 1000 so the interval check cannot fire before the first ad. With no
    // extra rows, ringtones fill sizes 1 to 4, and at size 4 an ad goes in at position 4 (size 5,
    // lastAdSize 5). The next ad goes in when size reaches 10+5-1=14, at position 14, then another
    // at 24, so 9 ringtones sit between ads.
    int lastAdSize=1000, adIndex=0;
    if(rows==null) rows=new ArrayList<>(); else rows.clear();
    // Header
    if(showHeader)
      rows.add(new RingtoneAdapter.Row(viewTypeHeader));
    // Empty List
    if(showEmpty)
      rows.add(new RingtoneAdapter.Row(viewTypeEmpty));
    // No Result
    if(showNoResult)
      rows.add(new RingtoneAdapter.Row(viewTypeNoResult));
    // Header, empty and no-result rows count toward rows.size(). With a header, the first ad
    // follows the third ringtone, and when there are fewer than four rows in total no ad is added.
    for(int i=0; ringtones!=null && i<ringtones.size(); i++)
    {
      rows.add(new RingtoneAdapter.Row(ringtones.get(i)));
      if(adStartPosition==rows.size())
      {
        // The loader already at adIndex is reused. A new one is appended only the first time the
        // list needs that many ad slots.
        if(adIndex>=adLoaders.size())
          adLoaders.add(new AdLoader());
        rows.add(new RingtoneAdapter.Row(viewTypeAd, adIndex++)); lastAdSize=rows.size();
      }
      if(rows.size()==adInterval+lastAdSize-1)
      {
        if(adIndex>=adLoaders.size())
          adLoaders.add(new AdLoader());
        rows.add(new RingtoneAdapter.Row(viewTypeAd, adIndex++)); lastAdSize=rows.size();
      }
    }
    // Error takes precedence over loading, so at most one of these two footers follows the
    // ringtones.
    if(showError)
      rows.add(new RingtoneAdapter.Row(viewTypeError));
    else if(showLoading)
      rows.add(new RingtoneAdapter.Row(viewTypeLoading));
  }
  //-------------------------------------------------------------------------- Создание Холдеров --------
  public BaseHolder createItemHolder(ViewGroup parent, int viewType)
  {
    BaseHolder viewHolder;
    View v;
    // Error, empty and no-result rows share FooterHolder with different layouts. Unknown view
    // types fall back to a ringtone holder.
    switch (viewType)
    {
      case viewTypeAd:
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ads_native, parent, false);
        viewHolder = new RingtoneAdapter.AdHolder(v, activity);
        break;
      case viewTypeLoading:
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_loading, parent, false);
        viewHolder = new RingtoneAdapter.LoadingFooterHolder(v, activity);
        break;
      case viewTypeError:
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_internet_error, parent, false);
        viewHolder = new RingtoneAdapter.FooterHolder(v, activity);
        break;
      case viewTypeHeader:
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_promo, parent, false);
        viewHolder = new RingtoneAdapter.HeaderHolder(v, activity);
        break;
      case viewTypeEmpty:
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_list_empty, parent, false);
        viewHolder = new RingtoneAdapter.FooterHolder(v, activity);
        break;
      case viewTypeNoResult:
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_no_result, parent, false);
        viewHolder = new RingtoneAdapter.FooterHolder(v, activity);
        break;
      case viewTypeRingtone:
      default:
        // showDelete picks both the layout and whether the holder looks up a delete button or a
        // rating bar.
        v = LayoutInflater.from(parent.getContext()).inflate(showDelete?R.layout.item_ringtone_del:R.layout.item_ringtone, parent, false);
        viewHolder = new RingtoneAdapter.RingtoneHolder(v, showDelete, activity);
        break;
    }
    return viewHolder;
  }
  //-------------------------------------------------------------------------- BIND Holder --------
  @Override
  public int getItemViewType(int position)
  {
    // Positions refer to the rows from the last rebuild.
    return rows.get(position).getViewType();
  }
  public void bindItemHolder(BaseHolder holder, int position)
  {
    // Only ringtone, ad and header rows get bound. Loading, error, empty and no-result rows show
    // their layout as inflated.
    switch (getItemViewType(position))
    {
      case viewTypeRingtone:
        bindRingtone((RingtoneHolder)holder, position);
        break;
      case viewTypeAd:
        bindAd((AdHolder)holder, position);
        break;
      case viewTypeHeader:
        bindHeader((HeaderHolder)holder);
        break;
    }
  }
  private void bindHeader(final HeaderHolder holder)
  {
    // The promo text is read from the settings preferences on every bind. If the key is absent,
    // the title is empty.
    SharedPreferences sharedPreferences = activity.getSharedPreferences("settings", Activity.MODE_PRIVATE);
    String message = sharedPreferences.getString("message_promo","");
    holder.headerTitle.setText(message);

    holder.headerIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Hiding the header rebuilds the rows. This shifts every position down by one and also
        // moves the ad slots, because the header counted toward ad placement.
        setShowHeader(false);
        SharedPreferences preferences = activity.getSharedPreferences("settings", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The dismissal is persisted under message_promo_visible. apply writes it asynchronously.
        editor.putBoolean("message_promo_visible", false);
        editor.apply();
      }
    });
  }
  private void bindRingtone(RingtoneHolder ringtoneHolder, final int position)
  {
    // The ringtone is captured at bind time, so the listeners below act on the row bound now.
    // Holders are recycled, and a later bind replaces these listeners.
    final str_ringtone ringtone = rows.get(position).getRingtone();
    ringtoneHolder.itemTitle.setText(ringtone.getTitle());
    ringtoneHolder.itemSubtitle.setText(ringtone.getCategory_name());

    // Delete button or rating
    if(showDelete) {
      ringtoneHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          onRingtoneDelete(ringtone);
        }
      });
    }else {
      ringtoneHolder.ratingBar.setRating(ringtone.getAvg_rating());
    }
    // Normal
    ringtoneHolder.itemLayout.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        onRingtoneClick(ringtone);
      }
    });
    // Background
    switch (ringtone.getTitle().length()%10)
    {
      case 0: ringtoneHolder.itemIcon.setBackgroundResource(R.drawable.ringtone_0); break;
      case 1: ringtoneHolder.itemIcon.setBackgroundResource(R.drawable.ringtone_1); break;
      case 2: ringtoneHolder.itemIcon.setBackgroundResource(R.drawable.ringtone_2); break;
      case 3: ringtoneHolder.itemIcon.setBackgroundResource(R.drawable.ringtone_3); break;
      case 4: ringtoneHolder.itemIcon.setBackgroundResource(R.drawable.ringtone_4); break;
      case 5: ringtoneHolder.itemIcon.setBackgroundResource(R.drawable.ringtone_5); break;
      case 6: ringtoneHolder.itemIcon.setBackgroundResource(R.drawable.ringtone_6); break;
      case 7: ringtoneHolder.itemIcon.setBackgroundResource(R.drawable.ringtone_7); break;
      case 8: ringtoneHolder.itemIcon.setBackgroundResource(R.drawable.ringtone_8); break;
      case 9: ringtoneHolder.itemIcon.setBackgroundResource(R.drawable.ringtone_9); break;
    }
  }
  private void bindAd(AdHolder holder, int position)
  {
    // When the ad arrives, the loader rebinds every row, so rows rebuilt in the meantime still
    // show it.
    final NativeAd ad = rows.get(position).getAd();
    // The getAd call above creates and requests this slot's NativeAd on its first bind, so an ad
    // is fetched only once its slot is bound.
    if(ad==null) {
      holder.adsView.setVisibility(View.GONE);
      holder.adsLoading.setVisibility(View.VISIBLE);
      holder.itemLayout.getLayoutParams().height=0;
    }
    else {
      // An ad without a title is treated as not ready yet. Its row collapses to height 0 and takes
      // no space until the load callback triggers a rebind.
      if(ad.getAdTitle()==null || ad.getAdTitle().length()==0){
        // Отключаем рекламу
        holder.adsView.setVisibility(View.GONE);
        holder.adsLoading.setVisibility(View.VISIBLE);
        holder.itemLayout.getLayoutParams().height=0;
      }else{
        // включаем рекламу
        holder.adsView.setVisibility(View.VISIBLE);
        holder.adsLoading.setVisibility(View.GONE);
        // Converts 64 dp to pixels for the current screen density.
        holder.itemLayout.getLayoutParams().height=BitmapUtils.dpToPx(activity, 64);
      }
      // Holders are recycled, also from one ad slot to another, so the container is refilled only
      // when it does not hold this ad's AdChoicesView yet.
      if(holder.adChoicesContainer.getTag()!=ad) {
        holder.adChoicesContainer.removeAllViews();
        holder.adChoicesContainer.setTag(ad);
        AdChoicesView adChoicesView = new AdChoicesView(activity, ad, true);
        holder.adChoicesContainer.addView(adChoicesView, 0);
      }
      holder.adTitle.setText(ad.getAdTitle());
      holder.adText.setText(activity.getString(R.string.ads_sponsored));
      holder.callToAction.setText(ad.getAdCallToAction());
      NativeAd.downloadAndDisplayImage(ad.getAdIcon(), holder.adIcon);
      List<View> clickableViews = new ArrayList<>();
      clickableViews.add(holder.callToAction);
      clickableViews.add(holder.adIcon);
      clickableViews.add(holder.adTitle);
      // The whole ad view is registered, with the button, icon and title as the views that react
      // to clicks.
      ad.registerViewForInteraction(holder.adsView, clickableViews);
    }
  }
  /**
   * Holds at most one NativeAd for one ad slot. The ad is created on demand by loadAd and stays
   * with the loader across rebuilds.
   */
  private class AdLoader
  {
    private NativeAd ad;

    public NativeAd getAd() {
      return ad;
    }

    public NativeAd loadAd()
    {
      // Only the first call creates and requests the ad. Later calls, one per rebind, return the
      // same instance whether or not it has loaded.
      if(this.ad==null)
      {
        this.ad = new NativeAd(activity, activity.getString(R.string.facebook_native));
        this.ad.setAdListener(new AdListener() {
          @Override
          public void onError(Ad ad, AdError adError) {
            // Failures are only logged. Because this.ad is already set, loadAd never requests
            // again for this slot.
            Log.i("ADAPTER", adError.getErrorMessage());
          }
          @Override
          public void onAdLoaded(Ad ad) {
            Log.i("ADAPTER", "Ads load!!!");
            // Rows may have been rebuilt since the ad was requested, so every row is rebound
            // rather than one.
            notifyDataSetChanged();
          }
          @Override
          public void onLoggingImpression(Ad ad) {
          }
          @Override
          public void onAdClicked(Ad ad) {
            // Each click is reported to Firebase Analytics as a NativeClick event with Activity
            // set to Adapter.
            Bundle params = new Bundle();
            params.putString("Activity", "Adapter");
            FirebaseAnalytics.getInstance(activity).logEvent("NativeClick", params);
          }
        });
        this.ad.loadAd();
      }
      return this.ad;
    }
  }
  //--------------------------------------------------------------------------------------------- SERVICE --------
  // Класс Row
  private class Row
  {
    /**
     * Null for every row except ringtone rows.
     */
    private str_ringtone ringtone;
    private int viewType;
    /**
     * For ad rows, the index into adLoaders.
     */
    private int adIndex;

    public Row(str_ringtone ringtone) {
      this.viewType = viewTypeRingtone;
      this.ringtone = ringtone;
    }
    public Row(int viewType) {
      this.viewType = viewType;
    }
    public Row(int viewType, int adIndex) {
      this.viewType = viewType;
      this.adIndex = adIndex;
    }
    public str_ringtone getRingtone() {
      return ringtone;
    }
    public int getViewType() {
      return viewType;
    }
    /**
     * Calling this starts the slot's ad request through loadAd if it has not started yet.
     * rebuildRows makes sure a loader exists for each ad row's index.
     */
    public NativeAd getAd() {
      return adLoaders.get(adIndex).loadAd();
    }
  }
  // CallBacks
  abstract public void onRingtoneClick(str_ringtone ringtone);
  /**
   * Called only from the delete button's listener, which is set only when showDelete is true.
   */
  abstract public void onRingtoneDelete(str_ringtone ringtone);
  // HOLDERS
  public class BaseHolder extends RecyclerView.ViewHolder{
    public BaseHolder(View itemView){ super(itemView); }
  }
  /**
   * Only one of deleteButton and ratingBar is looked up, matching the layout chosen from
   * showDelete. The other stays null.
   */
  public class RingtoneHolder extends BaseHolder {
    public LinearLayout itemLayout;
    public AppCompatRatingBar ratingBar;
    public ImageView itemIcon, deleteButton;
    public TextView itemTitle, itemSubtitle;

    public RingtoneHolder(View view, boolean showDelete, Activity activity)
    {
      super(view);
      this.itemLayout=(LinearLayout) view.findViewById(R.id.ITEM_LAYOUT);
      this.itemTitle=(TextView) view.findViewById(R.id.ITEM_TITLE);
      this.itemSubtitle=(TextView) view.findViewById(R.id.ITEM_SUBTITLE);
      this.itemIcon=(ImageView) view.findViewById(R.id.ITEM_ICON);
      if(showDelete)
        this.deleteButton=(ImageView) view.findViewById(R.id.ITEM_DELETE);
      else
        this.ratingBar=(AppCompatRatingBar) view.findViewById(R.id.ITEM_RATING);
      // fonts
      this.itemTitle.setTypeface(((MobogemApp)activity.getApplication()).getFontProvider().getTypeface());
      // The cast requires the Application to be a MobogemApp, or it throws.
      this.itemSubtitle.setTypeface(((MobogemApp)activity.getApplication()).getFontProvider().getTypeface());
    }
  }
  /**
   * Used for error, empty and no-result rows. Each of their layouts needs a FOOTER_TITLE view, or
   * setting the typeface fails.
   */
  public class FooterHolder extends BaseHolder {
    public TextView footerTitle;

    public FooterHolder(View view, Activity activity)
    {
      super(view);
      this.footerTitle=(TextView) view.findViewById(R.id.FOOTER_TITLE);
      // fonts
      this.footerTitle.setTypeface(((MobogemApp)activity.getApplication()).getFontProvider().getTypeface());
    }
  }
  /**
   * Holder for the loading footer. It is styled here and never bound.
   */
  public class LoadingFooterHolder extends BaseHolder {
    public TextView footerTitle;

    public LoadingFooterHolder(View view, Activity activity)
    {
      super(view);
      this.footerTitle=(TextView) view.findViewById(R.id.FOOTER_TITLE);
      //fonts
      this.footerTitle.setTypeface(((MobogemApp)activity.getApplication()).getFontProvider().getTypeface());
    }
  }
  /**
   * bindAd switches itemLayout's height between 0 and 64 dp and shows either adsView or
   * adsLoading, never both.
   */
  public class AdHolder extends BaseHolder {
    public LinearLayout adsView, adsLoading, itemLayout;
    public TextView adTitle, adText, footerTitle;
    public ImageView adIcon;
    public AppCompatButton callToAction;
    public LinearLayout adChoicesContainer;

    public AdHolder(View view, Activity activity)
    {
      super(view);
      this.itemLayout=(LinearLayout)view.findViewById(R.id.ITEM_LAYOUT);
      this.adsView=(LinearLayout) view.findViewById(R.id.ADS_VIEW);
      this.adsLoading=(LinearLayout) view.findViewById(R.id.ADS_LOADING);
      this.adTitle= (TextView) view.findViewById(R.id.native_ad_title);
      this.adText=(TextView) view.findViewById(R.id.native_ad_text);
      this.adIcon=(ImageView) view.findViewById(R.id.native_ad_icon_image);
      // The tag on this container records which NativeAd's AdChoicesView it currently holds.
      this.adChoicesContainer=(LinearLayout) view.findViewById(R.id.native_ad_daa_icon);
      this.callToAction=(AppCompatButton) view.findViewById(R.id.ITEM_GET_NOW);
      this.footerTitle=(TextView) view.findViewById(R.id.FOOTER_TITLE);
      //fonts
      this.adTitle.setTypeface(((MobogemApp)activity.getApplication()).getFontProvider().getTypeface());
      this.adText.setTypeface(((MobogemApp)activity.getApplication()).getFontProvider().getTypeface());
      this.footerTitle.setTypeface(((MobogemApp)activity.getApplication()).getFontProvider().getTypeface());
    }
  }

  /**
   * headerIcon is the dismiss control that bindHeader wires up.
   */
  public class HeaderHolder extends BaseHolder {
    public TextView headerTitle;
    public ImageView headerIcon;

    public HeaderHolder(View view, Activity activity)
    {
      super(view);
      this.headerTitle=(TextView) view.findViewById(R.id.HEADER_TITLE);
      this.headerIcon=(ImageView) view.findViewById(R.id.HEADER_DONE);
      //fonts
      this.headerTitle.setTypeface(((MobogemApp)activity.getApplication()).getFontProvider().getTypeface());
    }
  }
}

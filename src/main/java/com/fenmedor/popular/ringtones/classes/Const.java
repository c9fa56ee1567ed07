/*
 * Gathers string constants the app shares: keys and names for stored settings and user data, a
 * purchase identifier, and the event and category labels passed to analytics. The class holds no
 * state or logic. Callers read these values by name, so changing a string changes what is stored
 * or reported under it.
 */
package com.fenmedor.popular.ringtones.classes;

public class Const {

    /**
     * Separate from SKU_ADS_DISABLE below, which holds the purchase identifier string.
     */
    public static final String ADS_PREMIUM = "ad_premium";

    public static final String MESSAGE_PROMO = "message_promo";
    public static final String MESSAGE_PROMO_VISIBLE = "message_promo_visible";

    /**
     * Name of the settings store, followed by the keys read and written with it. If any of these
     * strings changes, the new string no longer finds values stored under the old one.
     */
    public static final String SETTINGS_FILE = "settings";
    public static final String USER_PROFILE = "us_profile";
    public static final String USER_PASSWORD = "us_password";
    public static final String TRIAL_POINT = "count_points";
    public static final String TRIAL_EXPIRED = "trial_expired";
    public static final String RINGTONES_CURRENT_PATH = "r_cur_path";
    public static final String WALLPAPERS_CURRENT_PATH = "w_cur_path";

    public static final String SKU_ADS_DISABLE = "premium";

    /**
     * The interstitial labels come in three parallel sets of five events: plain, with a download
     * suffix, and with a set as suffix. When adding an event, keep the three sets aligned.
     */
    public static final String ANALISTICS_ADS = "Ads";
    public static final String ANALISTICS_ADS_FAILED = "Interstitial failed";
    public static final String ANALISTICS_ADS_LOADED = "Interstitial loaded";
    public static final String ANALISTICS_ADS_SHOWN = "Interstitial shown";
    public static final String ANALISTICS_ADS_CLICKED = "Interstitial clicked";
    public static final String ANALISTICS_ADS_DISMISSED = "Interstitial dismissed";
    public static final String ANALISTICS_ADS_FAILED_DOWNLOAD = "Interstitial failed download";
    public static final String ANALISTICS_ADS_LOADED_DOWNLOAD = "Interstitial loaded download";
    public static final String ANALISTICS_ADS_SHOWN_DOWNLOAD = "Interstitial shown download";
    public static final String ANALISTICS_ADS_CLICKED_DOWNLOAD = "Interstitial clicked download";
    public static final String ANALISTICS_ADS_DISMISSED_DOWNLOAD = "Interstitial dismissed download";
    public static final String ANALISTICS_ADS_FAILED_SET_AS = "Interstitial failed set as";
    public static final String ANALISTICS_ADS_LOADED_SET_AS = "Interstitial loaded set as";
    public static final String ANALISTICS_ADS_SHOWN_SET_AS = "Interstitial shown set as";
    public static final String ANALISTICS_ADS_CLICKED_SET_AS = "Interstitial clicked set as";
    public static final String ANALISTICS_ADS_DISMISSED_SET_AS = "Interstitial dismissed set as";

    /**
     * One category label each for ringtone, wallpaper and premium, matching the three event groups
     * below.
     */
    public static final String ANALISTICS_CATEGOTY_RINGTONE = "Ringtone";
    public static final String ANALISTICS_CATEGOTY_WALLPAPER = "Wallpaper";
    public static final String ANALISTICS_CATEGOTY_PREMIUM = "Premium";

    public static final String ANALISTICS_RINGTONE_SET_AS = "Ringtone set as";
    public static final String ANALISTICS_RINGTONE_DOWNLOAD = "Ringtone download";
    public static final String ANALISTICS_RINGTONE_SHARE = "Ringtone share";

    public static final String ANALISTICS_WALLPAPER_SET_AS = "Wallpaper set as";
    public static final String ANALISTICS_WALLPAPER_DOWNLOAD = "Wallpaper download";
    public static final String ANALISTICS_WALLPAPER_SHARE = "Wallpaper share";

    public static final String ANALISTICS_PREMIUM_TRIAL = "Premium trial";
    public static final String ANALISTICS_PREMIUM_PURCHASE = "Premium purchase";

    public static final String ANALISTICS_PROFILE_REGISTRED = "Profile Registred";

}

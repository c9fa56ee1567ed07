/*
 * Fetches ringtone catalogue data, promotional messages and dialog info from a remote HTTP API.
 * Every public method follows the same path: it joins `baseUrl` with a relative path, fills a
 * `HashMap` of query parameters (always including the device language as `loc`), calls
 * `HttpClient.httpGet`, and hands the response body to a fresh Gson instance for mapping into one
 * of the `str_*` types. Categories and search read the shared `settings` preferences to pick
 * premium or free endpoints. `fetchMessage` also writes back into `settings`.
 */
package com.fenmedor.popular.ringtones.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.fenmedor.popular.ringtones.classes.str_categories;
import com.fenmedor.popular.ringtones.classes.str_http_response;
import com.fenmedor.popular.ringtones.classes.str_message;
import com.fenmedor.popular.ringtones.classes.str_report;
import com.fenmedor.popular.ringtones.classes.str_ringtone;
import com.fenmedor.popular.ringtones.classes.str_ringtones;
import com.fenmedor.popular.ringtones.classes.str_version;

import java.util.HashMap;
import java.util.Locale;

/**
 * Holds no per-instance state beyond constant path strings, so one instance can serve any number
 * of calls and the methods need no particular call order.
 */
public class ApiClient {

    /**
     * These are public, static and non-final, so any code can reassign them. Each method reads
     * `baseUrl` at call time, so changing it redirects every later request made here.
     */
    public static String baseUrl = "https://api.example/android/app/", ringtoneDownloadPath = "ringtones/dl.php", thumbnailBaseUrl = "https://thumbs.cdn.example/"
            , wallpaperDownloadPath = "wallpapers/dl.php", wallpaperThumbnailBaseUrl = "https://wallpaper-thumbs.cdn.example/", wallpaperBaseUrl = "https://wallpapers.cdn.example/"
            , iconBaseUrl = "https://api.example/android/app/icons/";
    /**
     * These paths are appended to `baseUrl` by plain string concatenation with no separator added,
     * so `baseUrl` must keep its trailing slash.
     */
    private String categoriesPath = "ringtones/cat_list.php", uploadCategoriesPath = "ringtones/upload_cat_list.php", featuredPath = "ringtones/featured.php"
            , popularPath = "ringtones/popular.php", newPath = "ringtones/new.php", listPath = "ringtones/list.php", searchPath = "ringtones/search.php"
            , campaignPath = "ringtones/campaign.php", morePath = "ringtones/more.php", ratePath = "ringtones/rate.php", reportPath = "ringtones/report.php"
            , ringtonePath = "ringtones/ringtone.php", premiumCategoriesPath = "ringtones/cat_list_premium.php", premiumSearchPath = "ringtones/search_premium.php"
            , payloadPath = "payload.php", trialPath = "trial.php", registerPath = "register.php", profilePath = "profile.php", loginPath = "login.php"
            , verifyPath = "verify.php", recoverPath = "recover.php", userRingtonesPath = "ringtones/user_ringtones.php", userWallpapersPath = "wallpapers/user_wallpapers.php"
            , uploadRingtonePath = "ringtones/upload.php", uploadWallpaperPath = "wallpapers/upload.php", messagePath = "message.php";
    /**
     * Unlike the other paths, these two already carry a query string, and the request parameters
     * are added on top of it.
     */
    private final String newAppDialogPath = "dialog.php?get=newapp";
    private final String updateDialogPath = "dialog.php?get=update";

    public ApiClient() {
    }

    /**
     * Informatii despre categoriile de ringtone-uri
     */
    public str_categories fetchCategories(Context context) {
        SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // A missing `ad_premium` key counts as not premium.
        boolean isPremium = sp.getBoolean("ad_premium", false);
        // `trial_expired` is compared against seconds, not milliseconds. A missing key yields 0,
        // which is never in the future, so no trial is active by default.
        long trial = sp.getLong("trial_expired", 0L);
        // Dividing by 1000 brings the clock into the seconds unit of `trial_expired`. For example,
        // a stored 1000 against a current time of 900 means the trial is still running. At 1000 or
        // later it has ended, because the test is strictly greater.
        long time = System.currentTimeMillis() / 1000;
        boolean isTrial = trial > time;
        Log.i("isHideAd", "isPremium = " + isPremium + " isTrial = " + isTrial);
        // Either a premium purchase or a running trial switches to the premium category list. Only
        // when both are false is the free list used.
        String url = baseUrl + ((!isPremium && !isTrial) ? categoriesPath : premiumCategoriesPath);
        HashMap<String, String> params = new HashMap<>();
        // `getLanguage` gives the bare language code of the default locale, such as "en", with no
        // country part. Every request in this class sends it as `loc`.
        params.put("loc", Locale.getDefault().getLanguage());

        str_http_response response = HttpClient.httpGet(url, params);
        Gson gson = new Gson();
        // The whole body is mapped into a single `str_categories` object. The HTTP status is not
        // consulted here.
        return gson.fromJson(response.getBody(), str_categories.class);
    }

    /**
     * Lista de ringtone-uri featured
     */
    public str_ringtones fetchFeatured() {
        // Takes no paging or context. The server decides how many featured items come back.
        String url = baseUrl + featuredPath;
        HashMap<String, String> params = new HashMap<>();
        params.put("loc", Locale.getDefault().getLanguage());
        str_http_response response = HttpClient.httpGet(url, params);
        Gson gson = new Gson();
        return gson.fromJson(response.getBody(), str_ringtones.class);
    }

    /**
     * Lista de ringtone-uri popular
     */
    public str_ringtones fetchPopular() {
        // Same request shape as `fetchFeatured`, differing only in the path.
        String url = baseUrl + popularPath;
        HashMap<String, String> params = new HashMap<>();
        params.put("loc", Locale.getDefault().getLanguage());
        str_http_response response = HttpClient.httpGet(url, params);
        Gson gson = new Gson();
        return gson.fromJson(response.getBody(), str_ringtones.class);
    }

    /**
     * Lista de ringtone-uri new
     */
    public str_ringtones fetchNew() {
        // Same request shape as `fetchFeatured`, differing only in the path.
        String url = baseUrl + newPath;
        HashMap<String, String> params = new HashMap<>();
        params.put("loc", Locale.getDefault().getLanguage());
        str_http_response response = HttpClient.httpGet(url, params);
        Gson gson = new Gson();
        return gson.fromJson(response.getBody(), str_ringtones.class);
    }

    /**
     * Informatii despre un ringtone
     */
    public str_ringtone fetchRingtone(long ringtoneId) {
        String url = baseUrl + ringtonePath;
        HashMap<String, String> params = new HashMap<>();
        // The numeric id is sent in decimal text form.
        params.put("id", String.valueOf(ringtoneId));
        params.put("loc", Locale.getDefault().getLanguage());
        str_http_response response = HttpClient.httpGet(url, params);
        Gson gson = new Gson();
        // The endpoint answers with a JSON array rather than one object. Only its first element is
        // returned, so an empty array throws `ArrayIndexOutOfBoundsException`.
        return gson.fromJson(response.getBody(), str_ringtone[].class)[0];
    }

    /**
     * Lista de ringtone-uri
     */
    public str_ringtones fetchRingtoneList(String category, int offset, int count, String opt, String sort, Context context) {
        String url = baseUrl + listPath;
        HashMap<String, String> params = new HashMap<>();
        // `v` carries the category, `s` the starting offset and `n` the page size. For example,
        // offset 20 with count 10 sends s=20&n=10.
        params.put("v", category);
        params.put("s", String.valueOf(offset));
        params.put("n", String.valueOf(count));
        params.put("loc", Locale.getDefault().getLanguage());
        // A null `opt` or `sort` is left out of the query entirely instead of being sent as the
        // text "null".
        if (opt != null) params.put("opt", opt);
        if (sort != null) params.put("sort", sort);
        str_http_response response = HttpClient.httpGet(url, params);
        Gson gson = new Gson();
        return gson.fromJson(response.getBody(), str_ringtones.class);
    }

    /**
     * Mai multe ringtone-uri
     */
    public str_ringtones fetchMoreRingtones(String user, String artist, int offset, int count, Context context) {
        String url = baseUrl + morePath;
        HashMap<String, String> params = new HashMap<>();

        // Either filter may be null and is then omitted, so the request can be narrowed by artist,
        // by user, by both, or by neither.
        if (artist != null) params.put("artist", artist);
        if (user != null) params.put("user", user);

        params.put("s", String.valueOf(offset));
        params.put("n", String.valueOf(count));
        params.put("loc", Locale.getDefault().getLanguage());
        str_http_response response = HttpClient.httpGet(url, params);
        Gson gson = new Gson();
        return gson.fromJson(response.getBody(), str_ringtones.class);
    }

    /**
     * Cautare ringtone-uri
     */
    public str_ringtones searchRingtones(String query, int offset, int count, Context context) {
        // This repeats the premium-or-trial test from `fetchCategories`. Both must use the same
        // keys and the same seconds unit so that categories and search agree on the account state.
        SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        boolean isPremium = sp.getBoolean("ad_premium", false);
        long trial = sp.getLong("trial_expired", 0L);
        long time = System.currentTimeMillis() / 1000;
        boolean isTrial = trial > time;
        Log.i("isHideAd", "isPremium = " + isPremium + " isTrial = " + isTrial);
        String url = baseUrl + ((!isPremium && !isTrial) ? searchPath : premiumSearchPath);
        HashMap<String, String> params = new HashMap<>();
        // The raw query goes in `v`, the same key the list endpoint uses for its category.
        params.put("v", query);
        params.put("s", String.valueOf(offset));
        params.put("n", String.valueOf(count));
        params.put("loc", Locale.getDefault().getLanguage());
        str_http_response response = HttpClient.httpGet(url, params);
        Gson gson = new Gson();
        return gson.fromJson(response.getBody(), str_ringtones.class);
    }

    /**
     * Campanii promotionale
     */
    public str_ringtones fetchCampaign(String id, int offset, int count, Context context) {
        String url = baseUrl + campaignPath;
        HashMap<String, String> params = new HashMap<>();
        // The campaign id travels in `v`, with the same offset/count paging as the list and search
        // calls.
        params.put("v", id);
        params.put("s", String.valueOf(offset));
        params.put("n", String.valueOf(count));
        params.put("loc", Locale.getDefault().getLanguage());
        str_http_response response = HttpClient.httpGet(url, params);
        Gson gson = new Gson();
        return gson.fromJson(response.getBody(), str_ringtones.class);
    }

    /**
     * Rating pentru un ringtone
     */
    public str_report rateRingtone(long ringtoneId, float rating, Context context) {
        String url = baseUrl + ratePath;
        HashMap<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(ringtoneId));
        // `String.valueOf` on a float always includes a decimal part. For example, 4f is sent as
        // "4.0" and 4.5f as "4.5".
        params.put("rating", String.valueOf(rating));
        // The device's `ANDROID_ID` is sent under the key `ip`. The rate and report endpoints use
        // it to identify the caller.
        params.put("ip", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        params.put("loc", Locale.getDefault().getLanguage());
        str_http_response response = HttpClient.httpGet(url, params);
        Gson gson = new Gson();
        return gson.fromJson(response.getBody(), str_report.class);
    }

    /**
     * Trimite report pentru un ringtone
     */
    public str_report reportRingtone(long ringtoneId, int reason, Context context) {
        String url = baseUrl + reportPath;
        HashMap<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(ringtoneId));
        // The reason is an integer code sent as decimal text. Its meaning is decided by the
        // server.
        params.put("r", String.valueOf(reason));
        params.put("ip", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        params.put("loc", Locale.getDefault().getLanguage());
        str_http_response response = HttpClient.httpGet(url, params);
        Gson gson = new Gson();
        return gson.fromJson(response.getBody(), str_report.class);
    }

    public str_message fetchMessage(Context context) {
        String url = baseUrl + messagePath;
        HashMap<String, String> params = new HashMap<>();
        params.put("loc", Locale.getDefault().getLanguage());
        str_http_response response = HttpClient.httpGet(url, params);
        Gson gson = new Gson();
        // The message object is parsed first, and only then compared with the copy stored in
        // preferences.
        str_message messageVO = gson.fromJson(response.getBody(), str_message.class);
        SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String oldPromoMessage = sp.getString("message_promo", "");
        // The preferences are written only when the text differs from the stored one. An unchanged
        // message leaves `message_promo_visible` at whatever value it already holds.
        if (!messageVO.getMessage().equals(oldPromoMessage)) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("message_promo", messageVO.getMessage());
            // A new non-empty message becomes visible, and an empty one hides the banner. For
            // example, stored "" and server "Sale" gives visible true, and server "" later gives
            // visible false.
            editor.putBoolean("message_promo_visible", !messageVO.getMessage().equals(""));
            // `commit` writes to disk synchronously on the calling thread, so the new values are
            // persisted before this method returns.
            editor.commit();
        }

        return messageVO;
    }

    public str_version fetchUpdateInfo(Context context) {
        String url = baseUrl + updateDialogPath;
        HashMap<String, String> params = new HashMap<>();
        params.put("get", "update");
        params.put("loc", Locale.getDefault().getLanguage());
        // The package name tells the server which app is asking, so it can answer with that app's
        // update dialog.
        params.put("app", context.getPackageName());
        str_http_response response = HttpClient.httpGet(url, params);
        Gson gson = new Gson();
        return gson.fromJson(response.getBody(), str_version.class);
    }

    public str_version fetchNewAppInfo(Context context) {
        // Same request shape as `fetchUpdateInfo`, but for the new-app dialog, and it parses into
        // the same `str_version` type.
        String url = baseUrl + newAppDialogPath;
        HashMap<String, String> params = new HashMap<>();
        params.put("get", "newapp");
        params.put("loc", Locale.getDefault().getLanguage());
        params.put("app", context.getPackageName());
        str_http_response response = HttpClient.httpGet(url, params);
        Gson gson = new Gson();
        return gson.fromJson(response.getBody(), str_version.class);
    }

}

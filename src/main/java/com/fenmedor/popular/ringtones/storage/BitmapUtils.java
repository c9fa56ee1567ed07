/*
 * Gathers static helpers that share no state: database setup, rounding and tinting images, sizing
 * a ListView to its content, screen measures, and queries against the media store and contacts.
 * Each query closes its Cursor before it returns, and a null Cursor gives the fallback result
 * instead of an error.
 */
package com.fenmedor.popular.ringtones.storage;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fenmedor.popular.ringtones.classes.str_contact;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class BitmapUtils {

    /**
     * Returns the given helper, or a new one whose tables checkAndUpgrade has made ready.
     */
    public static RingtoneDatabase getDatabase(Context context, RingtoneDatabase dataHelper) {
        // Only a null helper makes a new one. Callers must keep the returned value, as in
        // dataHelper = getDatabase(context, dataHelper), or a new helper is built and upgraded
        // again on every call.
        if (dataHelper == null) {
            dataHelper = new RingtoneDatabase(context);
            dataHelper.checkAndUpgrade();
        }
        return dataHelper;
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        // Same size as the source. ARGB_8888 has an alpha channel, which the corners need to
        // become transparent.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // pixels is the corner radius on both axes. The rounded rectangle is drawn first as the
        // mask.
        canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
        // SRC_IN keeps the bitmap's pixels only where the mask was drawn, so the order matters:
        // drawn the other way round, nothing would be clipped. The source bitmap is left as it
        // was.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Sets the list's height to the sum of its rows and dividers, so a list inside a scrolling
     * layout shows every row.
     */
    public static void updateListHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        // With no adapter the layout is left unchanged.
        if (adapter == null) {
            return;
        }
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView builds a new row for every position, so the cost grows with the
            // item count. An UNSPECIFIED measure lets each row take its natural height.
            View row = adapter.getView(i, null, listView);
            row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            height += row.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows. Three rows of 100 px with a 2 px divider give 300 + 2 *
        // 2 = 304. An empty adapter gives max(0, -1) = 0, so the height is 0.
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    /**
     * The file's audio content URI when the media store has a row for its path, else its file URI.
     */
    public static Uri getMediaUri(Context context, File file) {
        // Looks for the media store row whose DATA column equals the file's absolute path; only
        // the first match is used.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + "=?",
                new String[]{file.getAbsolutePath()}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // A row with id 42, for example, gives the external audio content URI with /42
                    // appended.
                    return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        // A null cursor or no matching row falls back to a file URI.
        return Uri.fromFile(file);
    }

    // 0 when the system has no status bar height.
    public static int getStatusBarHeight(Context context, Resources resources) {
        // The platform's dimension is looked up by name at run time; getIdentifier returns 0 when
        // there is no such resource.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel: 16 dp at density 2.75 is 44.0, so 44 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static Drawable tintDrawable(Drawable drawable, int color) {
        // mutate gives the wrapped drawable its own state, so the tint does not spread to other
        // drawables loaded from the same resource.
        Drawable wrapped = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTint(wrapped, color);
        return wrapped;
    }

    /**
     * Contacts whose display name contains text, sorted by name. A null or empty text gives all
     * contacts.
     */
    public static List<str_contact> getContacts(Activity activity, String text) {
        List<str_contact> contacts = new ArrayList<>();
        String selection = null;
        String[] selectionArgs = null;
        // The % on both sides matches the text anywhere in the name. The text is passed as an
        // argument rather than joined into the SQL, but a % or _ inside it still acts as a
        // wildcard.
        if (text != null && !text.isEmpty()) {
            selection = ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?";
            selectionArgs = new String[]{"%" + text + "%"};
        }
        // This order fixes the column indexes read below: 0 id, 1 custom ringtone, 2 name, 3 last
        // contacted, 4 starred, 5 times contacted.
        String[] projection = {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.CUSTOM_RINGTONE,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.LAST_TIME_CONTACTED,
                ContactsContract.Contacts.STARRED,
                ContactsContract.Contacts.TIMES_CONTACTED
        };
        Cursor cursor = activity.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection,
                selection, selectionArgs, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
        if (cursor == null) {
            // With no cursor the result is an empty list.
            return contacts;
        }
        try {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                Bitmap photo = null;
                // One photo stream per contact. A contact without a photo gives null and keeps
                // photo null, and a failure to close the stream is only logged.
                InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(activity.getContentResolver(),
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
                if (in != null) {
                    photo = BitmapFactory.decodeStream(in);
                    try {
                        in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Every column after the id is read as a string, in projection order.
                contacts.add(new str_contact(id, cursor.getString(1), cursor.getString(2), cursor.getString(3),
                        cursor.getString(4), cursor.getString(5), photo));
            }
        } finally {
            cursor.close();
        }
        return contacts;
    }

    /**
     * The path of a file URI, or the DATA column of a content URI (null when it has none).
     */
    public static String getPath(Context context, Uri uri) {
        // A file URI gives its path at once, with no query.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        // Any other URI is queried for its DATA column, and only the first row counts.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }
}

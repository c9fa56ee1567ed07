/*
 * Holds one contact's id, ringtone, name, contact statistics and photo, all set once by the
 * constructor. The photo is not kept as passed: the constructor runs it through BitmapUtils before
 * storing it.
 */
package com.fenmedor.popular.ringtones.classes;

import android.graphics.Bitmap;

import com.fenmedor.popular.ringtones.storage.BitmapUtils;

public class str_contact {

    private int id;
    private String custom_ringtone;
    private String display_name;
    /**
     * Last contact time, starred flag and contact count are kept as Strings, not as numbers or
     * booleans, so callers parse them.
     */
    private String last_time_contacted;
    private String starred;
    private String times_contacted;
    private Bitmap image;

    public str_contact(int id, String custom_ringtone, String display_name, String last_time_contacted, String starred, String times_contacted, Bitmap photo) {
        this.id = id;
        this.custom_ringtone = custom_ringtone;
        this.display_name = display_name;
        this.last_time_contacted = last_time_contacted;
        this.starred = starred;
        this.times_contacted = times_contacted;
        // Passes half the photo height as the second argument, for example 96 for a photo 192
        // pixels tall. A null photo leaves image null and skips the call.
        this.image = photo == null ? null : BitmapUtils.getRoundedCornerBitmap(photo, photo.getHeight() / 2);
    }

    public int getId() {
        return id;
    }

    public String getCustom_ringtone() {
        return custom_ringtone;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public Bitmap getImage() {
        return image;
    }

    public String getLast_time_contacted() {
        return last_time_contacted;
    }

    public String getStarred() {
        return starred;
    }

    public String getTimes_contacted() {
        return times_contacted;
    }
}

/*
 * Holds one ringtone's catalogue data: id, title, artist, uploader name, file reference, category,
 * thumbnail, rating and counts. It also holds an optional local download path. The class is
 * Serializable, and the download path is the only field that can change after construction.
 */
package com.fenmedor.popular.ringtones.classes;

import java.io.Serializable;

public class str_ringtone implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String title;
    private String artist;
    private String user_name;
    private String ringtone;
    private String category_name;
    private String thumbnail;
    /**
     * The rating is a float and both counts are longs. No ranges are checked.
     */
    private float avg_rating;
    private long download_count;
    private long total_votes;
    /**
     * The only field with a setter. It stays null when the ten-argument constructor is used.
     */
    private String download_path;

    /**
     * Leaves download_path null until setDownloadPath is called.
     */
    public str_ringtone(long id, String title, String artist, String user_name, String ringtone, String category_name, String thumbnail, float avg_rating, long download_count, long total_votes) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.user_name = user_name;
        this.ringtone = ringtone;
        this.category_name = category_name;
        this.thumbnail = thumbnail;
        this.avg_rating = avg_rating;
        this.download_count = download_count;
        this.total_votes = total_votes;

    }

    /**
     * Same as the ten-argument constructor but also stores download_path. Six of the arguments in
     * a row are Strings, so swapping two of them still compiles; keep the order exactly.
     */
    public str_ringtone(long id, String title, String artist, String user_name, String ringtone, String category_name, String thumbnail, float avg_rating, long download_count, long total_votes, String download_path) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.user_name = user_name;
        this.ringtone = ringtone;
        this.category_name = category_name;
        this.thumbnail = thumbnail;
        this.avg_rating = avg_rating;
        this.download_count = download_count;
        this.total_votes = total_votes;
        this.download_path = download_path;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getUser_name() {
        return user_name;
    }

    public String getRingtone() {
        return ringtone;
    }

    public String getCategory_name() {
        return category_name;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public float getAvg_rating() {
        return avg_rating;
    }

    public long getDownload_count() {
        return download_count;
    }

    public long getTotal_votes() {
        return total_votes;
    }

    public String getDownloadPath() {
        return download_path;
    }

    public void setDownloadPath(String downloadPath) {
        this.download_path = downloadPath;
    }
}

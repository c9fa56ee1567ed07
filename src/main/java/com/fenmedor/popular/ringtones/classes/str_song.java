/*
 * Holds one audio track's id, artist, album, track title, track number, location and duration. All
 * are fixed at construction and exposed through getters only.
 */
package com.fenmedor.popular.ringtones.classes;

public class str_song {

    private String id;
    private String artist;
    private String album;
    private String track;
    private int duration;
    private int n_track;
    private String url;


    /**
     * Argument order differs from field order: n_track comes before uri, and duration is last. The
     * uri argument is stored as url. Neither int is validated.
     */
    public str_song(String id, String artist, String album, String track, int n_track, String uri, int duration) {
        this.id = id;
        this.artist = artist;
        this.album = album;
        this.track = track;
        this.n_track = n_track;
        this.url = uri;
        this.duration = duration;

    }

    public String getId() {
        return id;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getTrack() {
        return track;
    }

    public int getDuration() {
        return duration;
    }

    public int getN_track() {
        return n_track;
    }

    public String getUrl() {
        return url;
    }
}

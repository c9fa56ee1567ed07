/*
 * Holds a start flag, a header, a title and an optional nested str_mobogem, and exposes the nested
 * value through getMobogem.
 */
package com.fenmedor.popular.ringtones.classes;

import com.google.gson.Gson;

public class str_pushwoosh {

    private str_mobogem userdata;

    private boolean onStart;
    private String header;
    private String title;

    public boolean isOnStart() {
        return onStart;
    }

    public String getHeader() {
        return header;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Uses userdata when it is present. Otherwise it parses title as JSON into a str_mobogem with
     * a new Gson each call, so title must hold such JSON.
     */
    public String getMobogem() {
        if (userdata != null)
            return userdata.getMobogem();
        else
            return new Gson().fromJson(title, str_mobogem.class).getMobogem();
    }
}

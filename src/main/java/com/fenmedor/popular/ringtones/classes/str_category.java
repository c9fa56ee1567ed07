/*
 * Serializable record of a category: an id, a name, an active flag held as a String, and an icon.
 */
package com.fenmedor.popular.ringtones.classes;

import java.io.Serializable;

public class str_category implements Serializable {

    private static final long serialVersionUID = 1L;
    private int cat_id;
    private String category_name;
    private String active;
    /**
     * The constructor does not set this field and it has no setter, so categories built with the
     * constructor return null from getIcon.
     */
    private String icon;

    public str_category(int id, String category_name, String active) {
        this.cat_id = id;
        this.category_name = category_name;
        this.active = active;
    }

    public String getActive() {
        return active;
    }

    public int getCat_id() {
        return cat_id;
    }

    public String getCategory_name() {
        return category_name;
    }

    public String getIcon() {
        return icon;
    }
}

/*
 * Serializable, read-only record of a tag: an id, a name, an active flag kept as a String, and a
 * long count.
 */
package com.fenmedor.popular.ringtones.classes;

import java.io.Serializable;

public class str_tag implements Serializable {

    private static final long serialVersionUID = 1L;
    private int id;
    private long count;
    private String name;
    private String active;
    /**
     * The constructor does not set this field and it has no setter, so tags built with the
     * constructor return null from getIcon.
     */
    private String icon;

    /**
     * Argument order is id, name, active, count, and count is a long.
     */
    public str_tag(int id, String name, String active, long count) {
        this.id = id;
        this.name = name;
        this.active = active;
        this.count = count;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getActive() {
        return active;
    }

    public long getCount() {
        return count;
    }

    public String getIcon() {
        return icon;
    }
}

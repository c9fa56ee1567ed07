/*
 * Row of a settings list made of an id, a name, a subtitle and an icon int.
 */
package com.fenmedor.popular.ringtones.classes;

public class str_settings {
    private int id;
    private String name, sub;
    private int icon;

    public str_settings(int id, String name, String sub, int icon) {
        this.id = id;
        this.name = name;
        this.sub = sub;
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSub() {
        return sub;
    }

    public int getIcon() {
        return icon;
    }

    /**
     * sub is the only field that can change after construction, so the subtitle can be updated in
     * place.
     */
    public void setSub(String s) {
        this.sub = s;
    }
}

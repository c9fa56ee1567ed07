/*
 * Immutable menu entry made of an id, a title, an icon int and a Class reference.
 */
package com.fenmedor.popular.ringtones.classes;

public class str_menu {

    private int id, icon;
    private String title;
    /**
     * Typed as Class<?>, so any class is accepted and nothing checks what kind it is.
     */
    private Class<?> activity;

    public str_menu(int id, String title, int icon, Class<?> activity) {
        this.id = id;
        this.title = title;
        this.icon = icon;
        this.activity = activity;
    }

    public Class<?> getActivity() {
        return activity;
    }

    public int getIcon() {
        return icon;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

}

/*
 * Describes one page by name, with optional category and sort strings.
 */
package com.fenmedor.popular.ringtones.classes;

public class str_pager {
    private String name;
    private String sort;
    private String category;

    public str_pager(String name) {
        this.name = name;
    }

    /**
     * Takes category before sort. The one-argument constructor above leaves both of them null.
     */
    public str_pager(String name, String category, String sort) {
        this.name = name;
        this.sort = sort;
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public String getSort() {
        return sort;
    }
}

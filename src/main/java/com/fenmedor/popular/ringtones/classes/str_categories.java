/*
 * Holds an array of categories and returns it either directly or as a list copy.
 */
package com.fenmedor.popular.ringtones.classes;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class str_categories {
    private str_category[] categories;

    public str_category[] getCategories() {
        return categories;
    }

    /**
     * Builds a new LinkedList on each call and throws NullPointerException if the array was never
     * set.
     */
    public List<str_category> getCategoriesList() {
        return new LinkedList<>(Arrays.asList(this.categories));
    }
}

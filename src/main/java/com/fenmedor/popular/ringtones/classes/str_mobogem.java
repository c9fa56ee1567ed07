/*
 * Wraps a single string field with a getter and has no constructor or setter.
 */
package com.fenmedor.popular.ringtones.classes;

public class str_mobogem {
    private String mobogem;

    public String getMobogem() {
        return mobogem;
    }
}

/*
 * Holds one boolean response flag with a getter and no constructor or setter.
 */
package com.fenmedor.popular.ringtones.classes;

public class str_report {

    private boolean response;

    public boolean isResponse() {
        return response;
    }
}

package com.fenmedor.popular.ringtones.classes;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class str_ringtones {
    private str_ringtone[] ringtones;

    /**
     * Returns a new modifiable copy of ringtones. Throws
     * NullPointerException if the array was never set.
     */
    public List<str_ringtone> getRingtonesList() {
        return new LinkedList<>(Arrays.asList(this.ringtones));
    }

}

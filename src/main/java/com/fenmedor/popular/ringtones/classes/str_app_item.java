/*
 * Plain holder for a title, info text, icon and launch Intent in public mutable fields.
 */
package com.fenmedor.popular.ringtones.classes;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class str_app_item {

    public CharSequence title;
    public CharSequence info;
    public Drawable icon;
    public Intent appIntent;

}

/*
 * Lets a caller build the support library's divider from a context alone, always set for vertical
 * lists, so each row gets a horizontal line.
 */
package com.fenmedor.popular.ringtones.ui;

import android.content.Context;

/**
 * The support library's divider, fixed to vertical lists.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context) {
        super(context, VERTICAL);
    }
}

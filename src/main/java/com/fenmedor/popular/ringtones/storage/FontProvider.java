/*
 * Lazily loads the bundled Roboto Regular font from the app's assets on the first getTypeface
 * call, then returns that same cached Typeface.
 */
package com.fenmedor.popular.ringtones.storage;

import android.content.Context;
import android.graphics.Typeface;

public class FontProvider {

    private Typeface typeface = null;
    private Context context;

    public FontProvider(Context context) {
        this.context = context;
    }

    public Typeface getTypeface() {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        }

        return typeface;
    }

}

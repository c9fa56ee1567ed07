// Stand-in for Facebook Audience Network's AdChoices badge (ad service, no account or SDK here): its ads never fill, so it stays empty.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdChoicesView extends View {
    /**
     * The ad and the flag are ignored, and no AdChoices icon is drawn.
     */
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
    }
}

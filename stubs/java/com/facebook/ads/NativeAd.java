// Stand-in for Facebook Audience Network native ads (ad service, no account or SDK here): no ad ever fills, so loadAd() reports NO_FILL.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

public class NativeAd implements Ad {
    /** An ad image; none exists, since no ad ever loads. */
    public static class Image {
    }

    private AdListener listener;

    /**
     * The context and placement id are ignored, and no request is ever made.
     */
    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** The answer arrives later on the main thread, as a network answer would. */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The answer is always NO_FILL, while the real ad fills or fails according to the
                // network's answer, so onAdLoaded never runs.
                if (listener != null) listener.onError(NativeAd.this, AdError.NO_FILL);
            }
        });
    }

    public void destroy() {
        listener = null;
    }

    /** Title, call to action and icon stay null: nothing has loaded. */
    public String getAdTitle() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public Image getAdIcon() {
        return null;
    }

    /** There is never an image to download, so the view is cleared. */
    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
        imageView.setImageDrawable(null);
    }

    /** Nothing loaded, so there is nothing to click through to. */
    public void registerViewForInteraction(View view, List<View> clickableViews) {
    }
}

// Stand-in for Facebook deferred app links (no Facebook app or SDK here): there is never a deferred link, so the answer is null.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class AppLinkData {
    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private Uri targetUri;

    private AppLinkData() {
    }

    public Uri getTargetUri() {
        return targetUri;
    }

    /** The answer arrives later on the main thread, as a network answer would. */
    public static void fetchDeferredAppLinkData(Context context, final CompletionHandler handler) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The answer is always null, while the real call asks Facebook's servers for a
                // link.
                handler.onDeferredAppLinkDataFetched(null);
            }
        });
    }
}

// Stand-in for Facebook Audience Network's ad listener (ad service, no account or SDK here).
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);
    void onAdLoaded(Ad ad);
    void onLoggingImpression(Ad ad);
    void onAdClicked(Ad ad);
}

// Stand-in for MoPub's native ad adapter (ad service, no account or SDK here): it never holds an ad, so destroy() has nothing to free.
package com.mopub.nativeads;

public class MoPubAdAdapter {
    public void destroy() {
    }
}

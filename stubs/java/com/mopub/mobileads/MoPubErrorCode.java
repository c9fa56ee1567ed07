// Stand-in for MoPub's error codes (ad service, no account or SDK here): its ads never fill.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL
}

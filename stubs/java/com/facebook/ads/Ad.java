// Stand-in for Facebook Audience Network's ad type (ad service, no account or SDK here): what AdListener callbacks receive.
package com.facebook.ads;

public interface Ad {
}

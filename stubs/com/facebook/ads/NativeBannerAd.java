package com.facebook.ads;

import android.content.Context;

/* Stand-in for the ad service SDK (not served by any registry): ads load with an empty creative. */
/** A native banner ad, shown through NativeBannerAdView.render. */
public class NativeBannerAd extends NativeAdBase {
    public NativeBannerAd(Context context, String placementId) {
        super(context, placementId);
    }
}

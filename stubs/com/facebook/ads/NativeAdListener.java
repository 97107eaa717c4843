package com.facebook.ads;

/* Stand-in for the ad service SDK (not served by any registry): ads load with an empty creative. */
public interface NativeAdListener extends AdListener {
    void onMediaDownloaded(Ad ad);
}

package com.facebook.ads;

/* Stand-in for the ad service SDK (not served by any registry): ads load with an empty creative. */
/** What every ad tells its listener. */
public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}

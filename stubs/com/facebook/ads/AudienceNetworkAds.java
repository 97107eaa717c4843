package com.facebook.ads;

import android.content.Context;

/* Stand-in for the ad service SDK (not served by any registry): ads load with an empty creative. */
public final class AudienceNetworkAds {
    private AudienceNetworkAds() {
    }

    /** The stand-in needs no set-up. */
    public static void initialize(Context context) {
    }
}

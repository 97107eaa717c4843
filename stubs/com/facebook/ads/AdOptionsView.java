package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

/* Stand-in for the ad service SDK (not served by any registry): ads load with an empty creative. */
/** The ad-choices badge of a native ad. */
public class AdOptionsView extends LinearLayout {
    public AdOptionsView(Context context, NativeAdBase ad, NativeAdLayout layout) {
        super(context);
    }
}

package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/* Stand-in for the ad service SDK (not served by any registry): ads load with an empty creative. */
/** Loading shared by the native ads: loadAd reports onAdLoaded on the main thread, as the SDK does. */
public abstract class NativeAdBase implements Ad {
    protected NativeAdListener listener;
    private boolean loaded;
    private boolean destroyed;

    protected NativeAdBase(Context context, String placementId) {
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                loaded = true;
                if (listener != null) {
                    listener.onAdLoaded(NativeAdBase.this);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
    }
}

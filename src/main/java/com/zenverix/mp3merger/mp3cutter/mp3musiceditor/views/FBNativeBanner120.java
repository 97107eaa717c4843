/*
 * Loads a Facebook Audience Network native banner as soon as this layout is inflated from XML, and
 * adds the rendered ad as a new child once it arrives. The constructor calls initBanner, which
 * only forwards to loadNativeBanner. The ad placement id is read from a string resource. On
 * success the textLoad view is hidden before the ad is rendered. On failure both textLoad and
 * dBanner are hidden, so no empty slot stays on screen.
 */
package com.zenverix.mp3merger.mp3cutter.mp3musiceditor.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdViewAttributes;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;
import com.zenverix.mp3merger.mp3cutter.mp3musiceditor.R;

public class FBNativeBanner120 extends LinearLayout {
    public FBNativeBanner120(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBanner();
    }

    public final void loadNativeBanner() {
        final NativeAdViewAttributes viewAttributes = new NativeAdViewAttributes();
        // The placement id comes from the fb_native_banner_2 resource, so changing the ad unit
        // means editing that string rather than this code.
        final NativeBannerAd nativeBannerAd = new NativeBannerAd(getContext(), getResources().getString(R.string.fb_native_banner_2));
        nativeBannerAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                try {
                    // If either view is absent, the exception is caught and printed here instead
                    // of reaching the ad callback's caller.
                    FBNativeBanner120.this.findViewById(R.id.textLoad).setVisibility(View.GONE);
                    FBNativeBanner120.this.findViewById(R.id.dBanner).setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                try {
                    FBNativeBanner120.this.findViewById(R.id.textLoad).setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The styling is filled in only after the load succeeds, and it takes effect
                // solely through the render call below.
                viewAttributes.setBackgroundColor(Color.WHITE);
                viewAttributes.setTitleTextColor(Color.BLACK);
                viewAttributes.setDescriptionTextColor(Color.BLACK);
                viewAttributes.setButtonBorderColor(Color.RED);
                viewAttributes.setButtonTextColor(Color.RED);
                // addView appends the HEIGHT_120 view after any existing children. Each successful
                // call to loadNativeBanner therefore adds one more ad view.
                addView(NativeBannerAdView.render(FBNativeBanner120.this.getContext(), nativeBannerAd, NativeBannerAdView.Type.HEIGHT_120, viewAttributes));
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        // loading is asynchronous; the result comes back only through the listener callbacks
        // above.
        nativeBannerAd.loadAd();
    }

    public final void initBanner() {
        loadNativeBanner();
    }
}

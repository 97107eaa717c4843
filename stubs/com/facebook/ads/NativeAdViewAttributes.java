package com.facebook.ads;

/* Stand-in for the ad service SDK (not served by any registry): ads load with an empty creative. */
/** Colours of a rendered native ad view. */
public class NativeAdViewAttributes {
    int backgroundColor;
    int titleTextColor;
    int descriptionTextColor;
    int buttonBorderColor;
    int buttonTextColor;

    public NativeAdViewAttributes setBackgroundColor(int color) {
        backgroundColor = color;
        return this;
    }

    public NativeAdViewAttributes setTitleTextColor(int color) {
        titleTextColor = color;
        return this;
    }

    public NativeAdViewAttributes setDescriptionTextColor(int color) {
        descriptionTextColor = color;
        return this;
    }

    public NativeAdViewAttributes setButtonBorderColor(int color) {
        buttonBorderColor = color;
        return this;
    }

    public NativeAdViewAttributes setButtonTextColor(int color) {
        buttonTextColor = color;
        return this;
    }
}

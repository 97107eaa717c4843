package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/* Stand-in for the ad service SDK (not served by any registry): ads load with an empty creative. */
/** Where a native ad's media shows; the empty creative has none. */
public class MediaView extends FrameLayout {
    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

package com.facebook.ads;

/* Stand-in for the ad service SDK (not served by any registry): ads load with an empty creative. */
/** An ad object, as the listeners are told of it. */
public interface Ad {
}

package com.facebook.ads;

/* Stand-in for the ad service SDK (not served by any registry): ads load with an empty creative. */
/** Why an ad failed to load; the stand-in's ads do not fail. */
public class AdError {
}

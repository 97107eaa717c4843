package com;

import android.graphics.drawable.Drawable;

/**
 * What a DrawableWrapper wraps: the drawable it draws, null until one is set.
 */
public class DrawableState {
    public Drawable drawable;
}

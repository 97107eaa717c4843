package com;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

/**
 * Draws the drawable its DrawableState holds, and passes its bounds, alpha and colour filter on
 * to it.
 */
public class DrawableWrapper extends Drawable {
    public final DrawableState state;

    public DrawableWrapper(DrawableState state) {
        this.state = state;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (state.drawable != null) {
            state.drawable.draw(canvas);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (state.drawable != null) {
            state.drawable.setBounds(bounds);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        if (state.drawable != null) {
            state.drawable.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (state.drawable != null) {
            state.drawable.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        return state.drawable != null ? state.drawable.getOpacity() : PixelFormat.TRANSPARENT;
    }
}

/*
 * Material shape drawable that erases a rectangle out of itself. draw() renders the shape, then
 * paints cutoutBounds with a DST_OUT paint that clears whatever lies under it, all inside a layer.
 * When the callback is a View, that View is switched to a hardware layer. Otherwise a canvas layer
 * is saved and later restored to its save count, so saveLayerIfNeeded and restoreLayer must run as
 * a pair around the drawing.
 */
package com;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

/**
 * Draws the shape, then clears cutoutBounds from it with DST_OUT. An offscreen layer
 * keeps the clearing to this drawable's pixels.
 */
public class LayerCutoutDrawable extends MaterialShapeDrawable {
    /**
     * Rectangle erased on each draw. When it is empty (all zero after resetBounds), the DST_OUT
     * rectangle covers no pixels. setBounds updates it and requests a redraw.
     */
    public final RectF cutoutBounds;
    public final Paint cutoutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Save count returned by saveLayer, which restoreLayer rolls the canvas back to. It is written
     * only on the path without a View callback.
     */
    public int savedLayerId;

    public LayerCutoutDrawable() {
        this(null);
    }

    public LayerCutoutDrawable(@Nullable ShapeAppearanceModel shapeAppearanceModel) {
        // A null model is replaced by a fresh ShapeAppearanceModel.
        super(shapeAppearanceModel != null ? shapeAppearanceModel : new ShapeAppearanceModel());

        initPaint();

        cutoutBounds = new RectF();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // The layer must exist before the shape is drawn, so the DST_OUT rectangle clears only
        // this drawable's pixels and not what is already on the canvas beneath it.
        saveLayerIfNeeded(canvas);
        super.draw(canvas);
        canvas.drawRect(cutoutBounds, cutoutPaint);
        restoreLayer(canvas);
    }

    public boolean hasBounds() {
        return !cutoutBounds.isEmpty();
    }

    public final void initPaint() {
        cutoutPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Under DST_OUT only the source alpha matters, so opaque white removes the covered
        // destination completely. The colour itself has no effect.
        cutoutPaint.setColor(Color.WHITE);
        cutoutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    public final void restoreLayer(Canvas canvas) {
        // This mirrors the test in saveLayerIfNeeded. With a View callback no canvas layer was
        // saved, so there is nothing to restore.
        if (!isViewCallback(getCallback())) {
            // Restore the layer count of the canvas if we don't have a view callback.
            canvas.restoreToCount(savedLayerId);
        }
    }

    @SuppressLint("WrongConstant")
    public final void saveLayerIfNeeded(Canvas canvas) {
        Drawable.Callback callback = getCallback();
        if (isViewCallback(callback)) {
            View view = (View) callback;
            if (view.getLayerType() != View.LAYER_TYPE_HARDWARE) {
                // Draw into the view's hardware layer instead of a saved canvas layer.
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        } else {
            // No view callback, so save a new layer.
            saveLayer(canvas);
        }
    }

    public final boolean isViewCallback(@Nullable Callback callback) {
        return callback instanceof View;
    }

    @SuppressLint("WrongConstant")
    public final void saveLayer(Canvas canvas) {
        // The layer spans the whole canvas, not just the drawable's bounds. API 21 and later use
        // the overload without flags, and older releases pass ALL_SAVE_FLAG explicitly.
        savedLayerId =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                        ? canvas.saveLayer(0f, 0f, canvas.getWidth(), canvas.getHeight(), /* paint= */ null)
                        : canvas.saveLayer(
                        0f,
                        0f,
                        canvas.getWidth(),
                        canvas.getHeight(),
                        /* paint= */ null,
                        Canvas.ALL_SAVE_FLAG);
    }

    public void setBounds(RectF bounds) {
        setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    public void setBounds(float left, float top, float right, float bottom) {
        // An unchanged rectangle skips invalidateSelf. For example, calling resetBounds on a
        // cutout that is already empty causes no redraw.
        if (left != cutoutBounds.left
                || top != cutoutBounds.top
                || right != cutoutBounds.right
                || bottom != cutoutBounds.bottom) {
            cutoutBounds.set(left, top, right, bottom);
            invalidateSelf();
        }
    }

    public void resetBounds() {
        setBounds(0f, 0f, 0f, 0f);
    }
}

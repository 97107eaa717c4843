/*
 * Moves a view by top and left offsets measured from where layout last placed it. onViewLayout
 * must run after each layout pass to record that position; each setter stores its offset and
 * reapplies both only when the value changed, returning whether it did.
 */
package com;

import android.view.View;

import androidx.core.view.ViewCompat;

/**
 * Keeps a view's laid-out position and moves the view by the top and left offsets it is given,
 * measured from that position.
 */
public class ViewOffsetHelper {
    private final View view;
    private int layoutTop;
    private int layoutLeft;
    private int offsetTop;
    private int offsetLeft;

    public ViewOffsetHelper(View view) {
        this.view = view;
    }

    public void onViewLayout() {
        layoutTop = view.getTop();
        layoutLeft = view.getLeft();
    }

    public void applyOffsets() {
        // Shifts by the wanted offset minus the shift the view already has, so repeated calls do
        // not add up: with layoutTop 100, the view at 130 and offsetTop 50, it moves 20 to 150.
        ViewCompat.offsetTopAndBottom(view, offsetTop - (view.getTop() - layoutTop));
        ViewCompat.offsetLeftAndRight(view, offsetLeft - (view.getLeft() - layoutLeft));
    }

    public boolean setTopAndBottomOffset(int offset) {
        if (offsetTop != offset) {
            offsetTop = offset;
            applyOffsets();
            return true;
        }
        return false;
    }

    public boolean setLeftAndRightOffset(int offset) {
        if (offsetLeft != offset) {
            offsetLeft = offset;
            applyOffsets();
            return true;
        }
        return false;
    }

    public int getTopAndBottomOffset() {
        return offsetTop;
    }
}

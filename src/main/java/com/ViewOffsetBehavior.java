/*
 * CoordinatorLayout behaviour that lets a child view be shifted after layout through a helper
 * created on the first layout pass. Offsets requested before that pass are stored as pending
 * values and applied once the helper exists, and later requests go straight to the helper.
 */
package com;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class ViewOffsetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    public ViewOffsetHelper viewOffsetHelper;
    public int pendingTopOffset = 0;
    public int pendingLeftOffset = 0;

    public ViewOffsetBehavior() {
    }

    public ViewOffsetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        // First let the parent lay it out
        layoutChild(parent, child, layoutDirection);
        // Create the helper, if needed
        if (viewOffsetHelper == null) {
            viewOffsetHelper = new ViewOffsetHelper(child);
        }
        // Now offset it
        viewOffsetHelper.onViewLayout();
        viewOffsetHelper.applyOffsets();
        // Update the top and bottom offset
        if (pendingTopOffset != 0) {
            viewOffsetHelper.setTopAndBottomOffset(pendingTopOffset);
            pendingTopOffset = 0;
        }
        // Update the left and right offset
        if (pendingLeftOffset != 0) {
            viewOffsetHelper.setLeftAndRightOffset(pendingLeftOffset);
            pendingLeftOffset = 0;
        }
        return true;
    }

    public void layoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        parent.onLayoutChild(child, layoutDirection);
    }

    /**
     * Returns the helper's result once the helper exists. Before the first layout it only stores
     * the value and returns false.
     */
    public boolean setTopAndBottomOffset(int offset) {
        if (viewOffsetHelper != null) {
            return viewOffsetHelper.setTopAndBottomOffset(offset);
        }
        pendingTopOffset = offset;
        return false;
    }

    public int getTopAndBottomOffset() {
        // Reports 0 until the first layout has created the helper, even if a top offset is
        // pending.
        return viewOffsetHelper != null ? viewOffsetHelper.getTopAndBottomOffset() : 0;
    }
}

/*
 * Paints, over the rows, a 2dp accent line along the top of each visible row whose adapter
 * position is a value in the adapter's letter map. It draws nothing unless the adapter is a
 * LetterIndexAdapter. No space is reserved for the line, so it overlaps the top of the row.
 */
package com;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenverix.mp3merger.mp3cutter.mp3musiceditor.R;

/**
 * Marks where each first-letter section of a LetterIndexAdapter starts: a line in the accent
 * colour over the section's first row.
 */
public class DividerDecoration2 extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private final int height;

    public DividerDecoration2(Context context) {
        // Two dp in whole pixels, at least 1: a density of 3 gives 6 pixels.
        height = Math.max(1, Math.round(2 * context.getResources().getDisplayMetrics().density));
        paint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (!(parent.getAdapter() instanceof LetterIndexAdapter)) {
            return;
        }
        LetterIndexAdapter adapter = (LetterIndexAdapter) parent.getAdapter();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            // Position 0 is skipped, so the first section gets no line over it. A detached child
            // reports NO_POSITION (-1) and fails the test too. containsValue scans the whole map
            // once per visible child.
            if (position > 0 && adapter.getLetterPositions().containsValue(position)) {
                c.drawRect(parent.getPaddingLeft(), child.getTop(), parent.getWidth() - parent.getPaddingRight(),
                        child.getTop() + height, paint);
            }
        }
    }
}

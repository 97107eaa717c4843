package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one vertical line per pixel column for the frame gains of a whole file, fitted to the
 * view's width and scaled between the smallest and largest gain. Frames in the selection
 * [start, end) are drawn in the selection colour.
 */
public class WaveformView extends View {
    public int[] gains;
    private int minGain;
    private int maxGain;
    private int start;
    private int end;
    private final Paint paint = new Paint();
    private final Paint selectedPaint = new Paint();

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xff9e9e9e);
        selectedPaint.setColor(0xff3f51b5);
    }

    public void setGains(int[] gains) {
        this.gains = gains;
        minGain = Integer.MAX_VALUE;
        maxGain = 0;
        for (int gain : gains) {
            minGain = Math.min(minGain, gain);
            maxGain = Math.max(maxGain, gain);
        }
        invalidate();
    }

    public void setSelection(int start, int end) {
        this.start = start;
        this.end = end;
        invalidate();
    }

    /** The x of a frame's left edge; the frame count gives the right end. */
    public int frameToPixel(int frame) {
        return gains == null || gains.length == 0 ? 0 : (int) ((long) frame * getWidth() / gains.length);
    }

    /** How many frames a move of dx pixels spans. */
    public int pixelsToFrames(float dx) {
        return getWidth() == 0 || gains == null ? 0 : Math.round(dx * gains.length / getWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (gains == null || gains.length == 0) {
            return;
        }
        int width = getWidth();
        int middle = getHeight() / 2;
        for (int x = 0; x < width; x++) {
            int frame = (int) ((long) x * gains.length / width);
            int range = maxGain - minGain;
            int half = range == 0 ? middle : (gains[frame] - minGain) * middle / range;
            canvas.drawLine(x, middle - half, x, middle + half + 1, frame >= start && frame < end ? selectedPaint : paint);
        }
    }
}

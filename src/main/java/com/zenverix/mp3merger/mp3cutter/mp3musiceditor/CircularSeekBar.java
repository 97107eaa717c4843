/*
 * Draws a faint full ring and, over it, a solid arc that sweeps progress out of max from the top.
 * Touch down and each move turn the touch point into an angle around the centre and set progress
 * from it with fromUser true. Down, and then up or cancel, bracket the gesture with start and stop
 * tracking calls. Progress is kept between 0 and max.
 */
package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A seek bar drawn as a ring: progress runs clockwise from the top. Touching or dragging the ring
 * moves the progress to the touched angle and reports it with fromUser set.
 */
public class CircularSeekBar extends View {

    /**
     * Receives progress changes, with fromUser false when code sets them and true for touch, plus
     * the start and end of each touch gesture.
     */
    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser);

        void onStartTracking(CircularSeekBar seekBar);

        void onStopTracking(CircularSeekBar seekBar);
    }

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private OnCircularSeekBarChangeListener listener;
    private int max = 100;
    private int progress;

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 6 * getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(Color.argb(90, 255, 255, 255));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setColor(Color.WHITE);
    }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        // A negative max becomes 0, and the current progress is clamped again to the new range.
        this.max = Math.max(0, max);
        setProgress(progress, false);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    private void setProgress(int value, boolean fromUser) {
        value = Math.max(0, Math.min(max, value));
        // A change from code that leaves the value the same is dropped, while a touch always
        // notifies, even for an unchanged value.
        if (value != progress || fromUser) {
            progress = value;
            invalidate();
            if (listener != null) {
                listener.onProgressChanged(this, progress, fromUser);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = ringPaint.getStrokeWidth();
        // The ring is inset by the stroke width on each side and centred in the view, so the
        // stroke stays inside the smaller of width and height.
        float size = Math.min(getWidth(), getHeight()) - 2 * inset;
        bounds.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
        canvas.drawArc(bounds, 0, 360, false, ringPaint);
        // Sweeps 360 times progress over max, starting from -90 degrees, which is the top; with
        // max 0 no arc is drawn.
        canvas.drawArc(bounds, -90, max == 0 ? 0 : 360f * progress / max, false, progressPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking the drag away from the ring.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStartTracking(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTracking(this);
                }
                return true;
            default:
                return true;
        }
        // The angle from the top, clockwise, in 0..360
        double angle = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY()));
        if (angle < 0) {
            angle += 360;
        }
        // The angle is scaled to max and rounded: a touch right of centre gives 90 degrees, which
        // is 25 with max 100, and one left of centre gives -90, then 270, which is 75.
        setProgress((int) Math.round(angle / 360 * max), true);
        return true;
    }
}

/*
 * A focusable image used as a marker that moves nothing itself: it passes its draw, focus, D-pad
 * and touch events to one MarkerListener, which does the moving and redrawing. Held D-pad keys
 * speed up, since each repeated key-down raises keyRepeatCount and with it the step size, and
 * key-up resets the count and tells the listener.
 */
package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class MarkerView extends ImageView {

    /**
     * Set through setListener and null until then; the draw, focus and key paths check for null
     * before calling it.
     */
    public MarkerListener listener;
    public int keyRepeatCount;

    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.listener = null;
        this.keyRepeatCount = 0;
        setFocusable(true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.listener != null) {
            this.listener.onDrawMarkers();
        }
    }

    @Override
    public void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        if (gainFocus && this.listener != null) {
            this.listener.onMarkerFocus(this);
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        this.keyRepeatCount++;
        // The step grows with the square root of half the repeat count, using integer division:
        // counts 1 and 2 give 1, count 6 gives sqrt(4) = 2, count 16 gives sqrt(9) = 3.
        int increment = (int) Math.sqrt((this.keyRepeatCount / 2) + 1);
        if (this.listener != null) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    this.listener.onMarkerLeft(this, increment);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    this.listener.onMarkerRight(this, increment);
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    this.listener.onMarkerCenter(this);
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        this.keyRepeatCount = 0;
        if (this.listener != null) {
            this.listener.onKeyReset();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw screen x is passed so positions stay steady while the marker itself moves. Returning
        // true takes every touch, so the move and up events of the same gesture also arrive here;
        // a press also requests focus, which can fire onMarkerFocus.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                this.listener.onMarkerRelease(this);
                break;
            case MotionEvent.ACTION_DOWN:
                requestFocus();
                this.listener.onMarkerPress(this, event.getRawX());
                break;
            case MotionEvent.ACTION_MOVE:
                this.listener.onMarkerDrag(this, event.getRawX());
                break;
        }
        return true;
    }

    public void setListener(MarkerListener listener) {
        this.listener = listener;
    }

    public interface MarkerListener {
        void onDrawMarkers();

        void onKeyReset();

        void onMarkerCenter(MarkerView markerView);

        void onMarkerDrag(MarkerView markerView, float x);

        void onMarkerFocus(MarkerView markerView);

        void onMarkerLeft(MarkerView markerView, int step);

        void onMarkerPress(MarkerView markerView, float x);

        void onMarkerRelease(MarkerView markerView);

        void onMarkerRight(MarkerView markerView, int step);
    }
}

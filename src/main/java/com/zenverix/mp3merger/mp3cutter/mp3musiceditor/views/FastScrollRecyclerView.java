/*
 * A RecyclerView that draws a column of index letters near its right edge and scrolls the list to
 * a letter's recorded position when that column is pressed or dragged over. computeLetterLayout
 * reads the letter-to-position map from the adapter, which must be a LetterIndexAdapter. It sorts
 * the keys and derives the column's x position, top and cell size from screen density and the
 * view's size. onInterceptTouchEvent claims presses inside the band, and onTouchEvent turns a y
 * position into a letter index and scrolls. overlayActive and selectedLetter drive the large
 * centred letter, which HideHandler clears 100 ms after the finger lifts.
 */
package com.zenverix.mp3merger.mp3cutter.mp3musiceditor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.LetterIndexAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FastScrollRecyclerView extends RecyclerView {
    /**
     * Both sizes are in dp and are multiplied by display density in computeLetterLayout. This one
     * sets each letter cell's height, and the next sets the column's width.
     */
    public static int defaultTouchTextSize = 18;
    public static int defaultTouchTextSizelarge = 18;
    /**
     * Sorted adapter keys, empty until the first layout pass, so nothing is drawn or hit before
     * then.
     */
    public String[] letters = new String[0];
    public Context context;
    public Handler hideHandler;
    /**
     * Stays false until computeLetterLayout first runs, so onInterceptTouchEvent never claims
     * touches before the band has a position.
     */
    public boolean layoutReady = false;
    public float letterHeightPx;
    public float letterWidthPx;
    public boolean overlayActive = false;
    public String selectedLetter;
    /**
     * Y of the first cell's top edge; cell i spans sidebarTop + i·letterHeightPx to one cell
     * further down.
     */
    public float sidebarTop;
    /**
     * Horizontal centre of the letters, since they are drawn with centre alignment.
     */
    public float sidebarX;

    /** Clears the overlay state shortly after the finger is lifted. */
    public class HideHandler extends Handler {
        public HideHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FastScrollRecyclerView.this.overlayActive = false;
            FastScrollRecyclerView.this.invalidate();
        }
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

    }

    public final void computeLetterLayout() {
        // The cast throws ClassCastException for any other adapter type. Keys are sorted in
        // natural String order, so uppercase letters come before lowercase ones.
        List<String> keyList = new ArrayList<>(((LetterIndexAdapter) getAdapter()).getLetterPositions().keySet());
        Collections.sort(keyList);
        this.letters = new String[keyList.size()];
        int counter = 0;
        for (String key : keyList) {
            this.letters[counter] = key;
            counter++;
        }
        // For example, at density 2.0 both sizes become 36 px.
        this.letterWidthPx = defaultTouchTextSizelarge * this.context.getResources().getDisplayMetrics().density;
        this.letterHeightPx = defaultTouchTextSize * this.context.getResources().getDisplayMetrics().density;
        // With a width of 1080, no right padding and 36 px cells, this gives 1080 − 43.2 = 1036.8.
        this.sidebarX = getWidth() - getPaddingRight() - (float) (this.letterWidthPx * 1.2);
        // This centres the column vertically. For example, 26 letters of 36 px need 936 px, so a
        // height of 1600 gives a top of 332. A column taller than the view gives a negative top.
        this.sidebarTop = (getHeight() - this.letters.length * this.letterHeightPx) / 2;
        this.layoutReady = true;
    }

    @Override
    public void onDraw(Canvas c) {
        // Done at each draw, when getWidth() and getHeight() hold the measured size, so the bar
        // follows the adapter's letters and the view's size. With no adapter it stays empty.
        if (getAdapter() != null) {
            computeLetterLayout();
        }
        super.onDraw(c);
        // The letter column in the touch band, and the picked letter large while a finger is on it.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(this.letterHeightPx * 0.7f);
        for (int i = 0; i < this.letters.length; i++) {
            // The baseline sits at 0.8 of each cell, with text at 0.7 of the cell height, so each
            // glyph stays inside its own cell.
            c.drawText(this.letters[i], this.sidebarX, this.sidebarTop + this.letterHeightPx * (i + 0.8f), paint);
        }
        if (this.overlayActive && this.selectedLetter != null) {
            paint.setTextSize(this.letterHeightPx * 3);
            c.drawText(this.selectedLetter, getWidth() / 2f, getHeight() / 2f, paint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A touch that starts in the letter band belongs to the bar, not to the row under it.
        if (this.layoutReady && event.getAction() == MotionEvent.ACTION_DOWN && event.getX() >= this.sidebarX - this.letterWidthPx
                && event.getY() >= this.sidebarTop && event.getY() <= this.sidebarTop + (this.letters.length * this.letterHeightPx)) {
            // The band has a left edge but no right edge. Once a press is claimed here, the rest
            // of the gesture goes to onTouchEvent instead of to the child rows.
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();
        int letterIndex;
        int positionInList = 0;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (touchX < this.sidebarX - this.letterWidthPx || touchY < this.sidebarTop || touchY > this.sidebarTop + (this.letters.length * this.letterHeightPx)) {
                    return super.onTouchEvent(event);
                }
                // For example, with touchY 400, top 332 and 36 px cells, floor(68 / 36) = 1 picks
                // the second letter.
                letterIndex = (int) Math.floor((touchY - this.sidebarTop) / this.letterHeightPx);
                if (letterIndex < 0) {
                    letterIndex = 0;
                }
                if (letterIndex >= this.letters.length) {
                    letterIndex = this.letters.length - 1;
                }
                this.selectedLetter = this.letters[letterIndex];
                this.overlayActive = true;
                // The lookup upper-cases the letter, so the map's keys are expected in uppercase.
                // If the letter is not found, positionInList stays 0 and the list jumps to the
                // top.
                if (((LetterIndexAdapter) getAdapter()).getLetterPositions().containsKey(this.selectedLetter.toUpperCase())) {
                    positionInList = ((LetterIndexAdapter) getAdapter()).getLetterPositions().get(this.selectedLetter.toUpperCase());
                }
                scrollToPosition(positionInList);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // A new handler is created on every lift, and its message arrives 100 ms later, so
                // the large letter lingers briefly before clearing.
                this.hideHandler = new HideHandler();
                this.hideHandler.sendEmptyMessageDelayed(0, 100);
                // A lift inside the band is consumed so the rows do not see it as the end of a
                // tap.
                if (touchX >= this.sidebarX - this.letterWidthPx && touchY >= this.sidebarTop && touchY <= this.sidebarTop + (this.letters.length * this.letterHeightPx)) {
                    return true;
                }
                return super.onTouchEvent(event);
            case MotionEvent.ACTION_MOVE:
                // Once a selection is active, the drag keeps choosing letters wherever the finger
                // goes. Positions above or below the column are clamped to the first or last
                // letter.
                if (this.overlayActive) {
                    letterIndex = (int) Math.floor((touchY - this.sidebarTop) / this.letterHeightPx);
                    if (letterIndex < 0) {
                        letterIndex = 0;
                    }
                    if (letterIndex >= this.letters.length) {
                        letterIndex = this.letters.length - 1;
                    }
                    this.selectedLetter = this.letters[letterIndex];
                    this.overlayActive = true;
                    if (((LetterIndexAdapter) getAdapter()).getLetterPositions().containsKey(this.selectedLetter.toUpperCase())) {
                        positionInList = ((LetterIndexAdapter) getAdapter()).getLetterPositions().get(this.selectedLetter.toUpperCase());
                    }
                } else if (touchX < this.sidebarX - this.letterWidthPx || touchY < this.sidebarTop || touchY > this.sidebarTop + (this.letters.length * this.letterHeightPx)) {
                    return super.onTouchEvent(event);
                } else {
                    // A move that enters the band without having started there also begins a
                    // selection here.
                    letterIndex = (int) Math.floor((touchY - this.sidebarTop) / this.letterHeightPx);
                    if (letterIndex < 0) {
                        letterIndex = 0;
                    }
                    if (letterIndex >= this.letters.length) {
                        letterIndex = this.letters.length - 1;
                    }
                    this.selectedLetter = this.letters[letterIndex];
                    this.overlayActive = true;
                    if (((LetterIndexAdapter) getAdapter()).getLetterPositions().containsKey(this.selectedLetter.toUpperCase())) {
                        positionInList = ((LetterIndexAdapter) getAdapter()).getLetterPositions().get(this.selectedLetter.toUpperCase());
                    }
                }
                // Every move that reaches this point scrolls again, even when the letter has not
                // changed.
                scrollToPosition(positionInList);
                invalidate();
                return true;
            // ACTION_CANCEL: the drag is over, so the overlay clears at once.
            case MotionEvent.ACTION_CANCEL:
                this.overlayActive = false;
                invalidate();
        }
        // Any other action, a cancel or a second finger, goes on to the list.
        return super.onTouchEvent(event);
    }
}

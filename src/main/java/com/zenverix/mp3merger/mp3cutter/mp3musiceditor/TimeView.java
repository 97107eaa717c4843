/*
 * Formats a millisecond time as minutes and zero-padded seconds, dropping any part below a whole
 * second: 125999 gives 125 seconds, shown as 2:05.
 */
package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/** Shows a time given in milliseconds as m:ss. */
public class TimeView extends TextView {
    public TimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTime(int millis) {
        int seconds = millis / 1000;
        setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
    }
}

package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/** The now-playing screen's bar for the music volume. */
public class VolumeBar extends SeekBar {
    public VolumeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

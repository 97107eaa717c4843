package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.BaseActivity;

/**
 * The equalizer of the player's audio session: a label and a bar per band. Moving a bar sets the
 * band's level, from the lowest level the equalizer allows up to the highest.
 */
public class EqualizerActivity extends BaseActivity {
    public Equalizer equalizer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);
        LinearLayout bandList = findViewById(R.id.bandList);
        equalizer = new Equalizer(0, PlayerController.getSessionId());
        equalizer.setEnabled(true);
        final short minLevel = equalizer.getBandLevelRange()[0];
        short maxLevel = equalizer.getBandLevelRange()[1];
        for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
            TextView label = new TextView(this);
            label.setText(equalizer.getCenterFreq(band) / 1000 + " Hz");
            bandList.addView(label);
            SeekBar bar = new SeekBar(this);
            bar.setMax(maxLevel - minLevel);
            // A new equalizer starts flat: every band at 0 millibels
            bar.setProgress(-minLevel);
            final short thisBand = band;
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    equalizer.setBandLevel(thisBand, (short) (progress + minLevel));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            bandList.addView(bar);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        equalizer.release();
    }
}

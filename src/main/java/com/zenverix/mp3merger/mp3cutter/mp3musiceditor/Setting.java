/*
 * Shows one switch that mirrors a boolean preference and writes each toggle back as it happens.
 */
package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.BaseActivity;

/**
 * The player's setting: shuffle, kept as "prefShuffle" in the default preferences, where
 * PlayerController and PlayerService read it.
 */
public class Setting extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SwitchCompat shuffleSwitch = findViewById(R.id.shuffleSwitch);
        // Defaults to off when the preference has never been written.
        shuffleSwitch.setChecked(prefs.getBoolean("prefShuffle", false));
        shuffleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply saves in the background, so each toggle is stored without blocking the UI.
                prefs.edit().putBoolean("prefShuffle", isChecked).apply();
            }
        });
    }
}

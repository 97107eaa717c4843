/*
 * Lists every song's title as a multiple-choice row. On the next button it collects the checked
 * songs and opens MixerPreviewActivity with them under "MixerList", but only when exactly two are
 * checked; any other count shows a toast instead. The song list and the title list are built in
 * the same order, so a row position indexes songs directly.
 */
package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.BaseActivity;
import com.MediaUtils;

import java.util.ArrayList;

/**
 * The mixer's first screen: every song with a check box. Going on with exactly two checked opens
 * MixerPreviewActivity with them as "MixerList".
 */
public class AudioMixer extends BaseActivity {
    public ListView songList;
    public ArrayList<Song> songs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_mixer);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Mp3 Mixer");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // MediaUtils.refresh runs before the songs are read; the list is copied into songs, so the
        // positions the rows use stay fixed for this screen.
        MediaUtils.refresh(this);
        songs = new ArrayList<>(MediaUtils.getSongs());
        ArrayList<String> titles = new ArrayList<>();
        for (Song song : songs) {
            titles.add(song.getTitle());
        }
        songList = findViewById(R.id.mixerSongList);
        songList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        songList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, titles));

        findViewById(R.id.mixerNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<Song> picked = new ArrayList<>();
                // Positions that were never checked are absent from this array and read as false,
                // so the loop tests every index.
                SparseBooleanArray checked = songList.getCheckedItemPositions();
                for (int i = 0; i < songs.size(); i++) {
                    if (checked.get(i)) {
                        picked.add(songs.get(i));
                    }
                }
                if (picked.size() != 2) {
                    Toast.makeText(AudioMixer.this, "Select two songs to mix", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(AudioMixer.this, MixerPreviewActivity.class);
                // The songs go in as a Parcelable list, so the next screen reads them back with
                // the same key.
                intent.putParcelableArrayListExtra("MixerList", picked);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

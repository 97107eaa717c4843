/*
 * Searches the library by title and plays the matches from the chosen one. afterTextChanged
 * rebuilds results and the adapter's title list together in one pass. A row's position in the list
 * is therefore its index in results, which onItemClick relies on when it queues the songs.
 */
package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.BaseActivity;
import com.MediaUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Finds the library's songs whose title holds the typed text; a pick plays the found songs from
 * it and closes the search.
 */
public class SongSearchActivity extends BaseActivity implements TextWatcher, AdapterView.OnItemClickListener {
    public final ArrayList<Song> results = new ArrayList<>();
    public ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_search);
        EditText query = findViewById(R.id.searchText);
        ListView list = findViewById(R.id.searchList);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        query.addTextChangedListener(this);
    }

    @Override
    public void afterTextChanged(Editable text) {
        String query = text.toString().trim().toLowerCase(Locale.ROOT);
        results.clear();
        adapter.clear();
        // An empty query shows nothing; SearchActivity instead lists every song in that case.
        if (query.isEmpty()) {
            return;
        }
        for (Song song : MediaUtils.getSongs()) {
            if (song.getTitle() != null && song.getTitle().toLowerCase(Locale.ROOT).contains(query)) {
                results.add(song);
                // Filled in step with results, so list position n shows results.get(n)'s title.
                adapter.add(song.getTitle());
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The queue gets a copy in the same order, so the position still names the clicked song
        // and the queue does not share this activity's list.
        PlayerController.setQueue(new ArrayList<>(results), position);
        finish();
    }
}

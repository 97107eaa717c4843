/*
 * Searches the library's song titles and hands the picked song on. Each text change makes filter
 * rebuild results from MediaUtils.getSongs(). The adapter's SongListModel wraps that same list, so
 * notifyDataSetChanged is enough to show the new matches. onSongSelected reads the caller's
 * "Extra" at pick time to decide whether to open the editor or return the song.
 */
package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BaseActivity;
import com.DividerDecoration;
import com.MediaUtils;
import com.SectionedSongAdapter;
import com.SongListModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * A query box over the songs by title. Started with "Extra" = "mp3Cutter", a pick opens
 * RingdroidEditActivity with the song's path under "key"; otherwise (as with "Tageditor") a pick
 * returns the Song under "Song" with RESULT_OK.
 */
public class SearchActivity extends BaseActivity implements TextWatcher, MediaUtils.SongSelectListener {
    public EditText queryEdit;
    public RecyclerView resultList;
    public SectionedSongAdapter adapter;
    /**
     * Shared with the SongListModel. filter empties and refills it in place, so replacing the list
     * would leave the adapter showing the old one.
     */
    public final ArrayList<Song> results = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // Loads the library only if no songs are held yet.
        if (MediaUtils.getSongs().isEmpty()) {
            MediaUtils.refresh(this);
        }
        queryEdit = findViewById(R.id.searchQuery);
        resultList = findViewById(R.id.searchList);
        SongListModel model = new SongListModel(results);
        model.setListener(this);
        // Given an empty letter map, unlike TagEditorScreen, which passes the map from
        // buildLetterIndex.
        adapter = new SectionedSongAdapter(new HashMap<String, Integer>());
        adapter.setModel(model);
        resultList.setLayoutManager(new LinearLayoutManager(this));
        resultList.addItemDecoration(new DividerDecoration(this));
        resultList.setAdapter(adapter);
        queryEdit.addTextChangedListener(this);
        // Every string contains "", so the first pass lists every song that has a title.
        filter("");
    }

    /** Keeps the songs whose title holds the query, ignoring case. */
    public void filter(String query) {
        String q = query.trim().toLowerCase(Locale.ROOT);
        results.clear();
        for (Song song : MediaUtils.getSongs()) {
            // Songs without a title never match, not even the empty query.
            if (song.getTitle() != null && song.getTitle().toLowerCase(Locale.ROOT).contains(q)) {
                results.add(song);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSongSelected(Song song, int position) {
        // For any other value of "Extra", or none, the song is returned to the caller and the
        // search closes.
        if ("mp3Cutter".equals(getIntent().getStringExtra("Extra"))) {
            startActivity(new Intent(this, RingdroidEditActivity.class).putExtra("key", song.getPath()));
        } else {
            setResult(RESULT_OK, new Intent().putExtra("Song", song));
            finish();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        filter(s.toString());
    }
}

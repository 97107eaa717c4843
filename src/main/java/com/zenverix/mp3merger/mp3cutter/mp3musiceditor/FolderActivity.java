/*
 * Shows the songs whose parent folder name matches the folder passed in the launching intent, in a
 * vertically scrolling list grouped by first letter. onCreate sets the toolbar title from the
 * intent extra, filters the full song list from MediaUtils down to that folder, builds a
 * letter-to-position index with indexByLetter, and hands the index and the filtered list to the
 * adapter. Both come from the same list, so each index points at a row the model holds. The
 * toolbar's up button finishes the activity.
 */
package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.BaseActivity;
import com.DividerDecoration;
import com.DividerDecoration2;
import com.MediaUtils;
import com.SectionedSongAdapter;
import com.SongListModel;
import com.zenverix.mp3merger.mp3cutter.mp3musiceditor.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class FolderActivity extends BaseActivity {

    public Toolbar toolbar;
    public String folderName;
    public FastScrollRecyclerView songList;
    /**
     * Songs of the chosen folder, in the order MediaUtils returned them; the positions from
     * indexByLetter refer to this list.
     */
    public List<Song> songs;
    public SectionedSongAdapter songAdapter;


    /**
     * Maps each upper-cased first character of a title to the index of the first song starting
     * with it. The LinkedHashMap keeps letters in list order. Titles "apple", "Avocado", "bee"
     * give {A=0, B=2}. A song with an empty title starts no letter's run.
     */
    public final HashMap<String, Integer> indexByLetter(List<Song> songs) {
        final HashMap<String, Integer> indexLetters = new LinkedHashMap<>();
        for (int i = 0; i < songs.size(); i++) {
            Song song = songs.get(i);
            if (song.getTitle().isEmpty())
                continue;
            final String firstChar = song.getTitle().substring(0, 1).toUpperCase();
            if (!indexLetters.containsKey(firstChar))
                indexLetters.put(firstChar, i);

        }
        return indexLetters;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instance);

        this.toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        // Without extras folderName stays null, no folder name equals null, and the list ends up
        // empty.
        if (getIntent().getExtras() != null) {
            folderName = getIntent().getStringExtra("clickedfolder");
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(folderName);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
        }
        List<Song> allSongs=MediaUtils.getSongs();
        songs=new ArrayList<>();
        for (int i=0;i<allSongs.size();i++){
            String path = allSongs.get(i).getPath();
            // Drops the file name, then keeps the last folder segment: "/sdcard/Music/a.mp3" gives
            // "/sdcard/Music" and then "Music". Only that segment is compared, so same-named
            // folders in different places all match.
            path = path.substring(0, path.lastIndexOf("/"));
            String name = path.substring(path.lastIndexOf("/") + 1);
            if (name.equals(folderName)) {
                songs.add(allSongs.get(i));
            }
        }
        songAdapter=new SectionedSongAdapter(indexByLetter(songs));
        songAdapter.setModel(new SongListModel(songs));
        songList=findViewById(R.id.list);
        songList.addItemDecoration(new DividerDecoration(this));
        songList.addItemDecoration(new DividerDecoration2(this));
        songList.setAdapter(songAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        songList.setLayoutManager(layoutManager);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow closes this screen; other items go to the base class.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

/*
 * Lists the device's songs from MediaUtils in a RecyclerView with dividers and a first-letter
 * index, then opens RingdroidEditActivity for the chosen song with its path under key. A song is
 * chosen either by tapping it in the list, through onSongSelected, or from Mp3Picker, which the
 * folder menu item starts with request code 123 and onActivityResult handles. The activity
 * registers with MediaUtils in onResume and unregisters in onPause. onDataChanged rebuilds the
 * letter index and redraws the list, and onResume calls it so changes made while paused are shown.
 * Both routes into the editor also set the fulladshow preference to true.
 */
package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BaseActivity;
import com.DataChangeListener;
import com.DividerDecoration;
import com.DividerDecoration2;
import com.MediaUtils;
import com.SectionedSongAdapter;
import com.SongListModel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class Mp3Cutter extends BaseActivity implements DataChangeListener, TextWatcher, MediaUtils.SongSelectListener {


    public Toolbar toolbar;

    public SectionedSongAdapter adapter;
    public SongListModel listModel;
    public RecyclerView songList;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mp3_cutter);

        // Runs before MediaUtils.getSongs() is read below, both for the letter index and for the
        // list model.
        MediaUtils.refresh(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("Mp3 Cutter");
            setSupportActionBar(this.toolbar);
            Drawable b = getResources().getDrawable(R.drawable.ic_back);
            // Tints the back arrow black; SRC_ATOP keeps the drawable's shape and replaces its
            // colour.
            b.setColorFilter(Color.parseColor("#ff000000"), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(b);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
        }

        songList = findViewById(R.id.songcutterListview);
        // The letter index is built here and rebuilt in onDataChanged.
        adapter=new SectionedSongAdapter(buildLetterIndex());
        listModel=new SongListModel(MediaUtils.getSongs());
        // Registers this activity as the model's DataChangeListener, whose callback is
        // onDataChanged.
        listModel.setListener(this);
        adapter.setModel(listModel);
        songList.addItemDecoration(new DividerDecoration(this));
        songList.addItemDecoration(new DividerDecoration2(this));
        songList.setAdapter(adapter);
        LinearLayoutManager layoutManager=new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        songList.setLayoutManager(layoutManager);

    }

    @Override
    public void onDataChanged() {
        // Refills the map the adapter returns instead of giving it a new one, then
        // notifyDataSetChanged rebinds every row.
        adapter.getLetterPositions().clear();
        adapter.getLetterPositions().putAll(buildLetterIndex());
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_tagedit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        
        if(id ==R.id.folder) {
            openFilePicker();
            return true;
        }
        if (id ==android.R.id.home) {
            // CLEAR_TOP removes any activities above an existing StartActivity in the task.
            Intent i = new Intent(this, StartActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            return true;
        }
        if(id ==R.id.search) {
            Intent i = new Intent(this,SearchActivity.class).putExtra("Extra","mp3Cutter");
            startActivity(i);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public final void openFilePicker() {
        Intent intent = new Intent(this, Mp3Picker.class);
        // The picker starts at the external storage root and shows hidden files; 123 is the
        // request code that onActivityResult checks.
        intent.putExtra("file_path", Environment.getExternalStorageDirectory().toString());
        intent.putExtra("show_hidden_files", true);
        // file extensions accepted by the picker
        ArrayList<String> extensions = new ArrayList();
        extensions.add(".aiff");
        extensions.add(".aif");
        extensions.add(".wav");
        extensions.add(".flac");
        extensions.add(".m4a");
        extensions.add(".wma");
        extensions.add(".amr");
        extensions.add(".mp2");
        extensions.add(".mp3");
        extensions.add(".wma");
        extensions.add(".aac");
        extensions.add(".mid");
        extensions.add(".m3u");
        intent.putExtra("accepted_file_extensions", extensions);
        startActivityForResult(intent, 123);
    }


    // maps each first letter of a song title to the position of its first song
    public final HashMap<String, Integer> buildLetterIndex() {
        // LinkedHashMap keeps letters in first-seen order. For example, titles "apple", "Avocado",
        // "Beet" give {A=0, B=2}. A song with an empty title starts no letter's run.
        HashMap<String, Integer> alphabetIndex = new LinkedHashMap<String, Integer>();
        // Positions are indexes into MediaUtils.getSongs(), which is fetched again on every pass
        // of the loop.
        for (int i = 0; i < MediaUtils.getSongs().size(); i++) {
            Song song = MediaUtils.getSongs().get(i);
            if (song.getTitle().isEmpty()) {
                continue;
            }
            String letter = song.getTitle().substring(0, 1);
            // Upper-casing puts titles that start with a and with A under the same key.
            letter = letter.toUpperCase();
            if (!alphabetIndex.containsKey(letter)) {
                alphabetIndex.put(letter, i);
            }
        }
        return alphabetIndex;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with unregister in onPause, so change callbacks arrive only while the screen is
        // in the foreground.
        MediaUtils.register(this);

        onDataChanged();

    }

    @Override
    public void onPause() {
        super.onPause();

        MediaUtils.unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // All three conditions must hold. If data is null, hasExtra throws, and the empty
            // catch below swallows that and any other exception, so no editor opens.
            if (requestCode == 123 && resultCode == RESULT_OK && data.hasExtra("file_path")) {
                File file = new File(data.getStringExtra("file_path"));
                String path = file.getAbsolutePath();
                // The picked file is matched to a Song by its absolute path, and the editor gets
                // that Song's path.
                Song song = MediaUtils.getSongFromPath(path);
                Intent intent = new Intent(this, RingdroidEditActivity.class);
                intent.putExtra("key", song.getPath());
                startActivity(intent);
                // commit writes the preference synchronously, after the editor has already been
                // started.
                MyApplication.editor.putBoolean("fulladshow",true);
                MyApplication.editor.commit();


            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * The TextWatcher callbacks are empty, so text changes do nothing on this screen.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onSongSelected(Song song, int position) {
        // Follows the same route as the picker: the tapped song's path goes to the editor under
        // key, and fulladshow is set.
        Intent intent = new Intent(Mp3Cutter.this, RingdroidEditActivity.class);
        intent.putExtra("key", song.getPath());
        startActivity(intent);
        MyApplication.editor.putBoolean("fulladshow",true);
        MyApplication.editor.commit();
    }
}

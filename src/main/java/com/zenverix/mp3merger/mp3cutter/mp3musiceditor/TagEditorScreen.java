/*
 * Edits the title, artist and album tags of library songs. onCreate shows the songs in letter
 * sections using a map from buildLetterIndex. Picks from the list, the Mp3Picker result or the
 * SearchActivity result all go to showEditDialog, which stores the song in editedSong for the
 * dialog's Save button. saveTags writes the file's tags and then its MediaStore row. While the
 * screen is visible it is registered with MediaUtils, so onDataChanged can rebuild the letter map
 * in place.
 */
package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BaseActivity;
import com.DataChangeListener;
import com.DividerDecoration;
import com.MediaUtils;
import com.SectionedSongAdapter;
import com.SongListModel;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Lists the songs in first-letter sections. A song picked from the list, the file picker or the
 * search opens a dialog with its title, artist and album; Save writes them into the file's tags
 * and its MediaStore row, then reloads the songs. A song is never saved with an empty title.
 */
public class TagEditorScreen extends BaseActivity implements DataChangeListener, MediaUtils.SongSelectListener {
    /**
     * The request codes let onActivityResult tell a search result from a picked file.
     */
    public static final int REQUEST_SEARCH = 111;
    public static final int REQUEST_PICK_FILE = 123;

    public Toolbar toolbar;
    public RecyclerView songList;
    public SectionedSongAdapter adapter;
    public SongListModel listModel;
    /** The adapter holds this map, so it is refilled in place when the titles change. */
    public final HashMap<String, Integer> letterIndex = new LinkedHashMap<>();

    public Dialog editDialog;
    public EditText titleEdit, artistEdit, albumEdit;
    /**
     * Set by showEditDialog and read by the Save button, so it names the song the dialog was
     * opened for.
     */
    public Song editedSong;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_editor);

        MediaUtils.refresh(this);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Tag Editor");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        songList = findViewById(R.id.tagEditorListview);
        letterIndex.putAll(buildLetterIndex());
        adapter = new SectionedSongAdapter(letterIndex);
        // The model wraps MediaUtils' own song list, not a copy.
        listModel = new SongListModel(MediaUtils.getSongs());
        listModel.setListener(this);
        adapter.setModel(listModel);
        songList.addItemDecoration(new DividerDecoration(this));
        songList.setLayoutManager(new LinearLayoutManager(this));
        songList.setAdapter(adapter);

        initEditDialog();
    }

    public final void initEditDialog() {
        editDialog = new Dialog(this, R.style.WideDialog);
        editDialog.setContentView(R.layout.tag_edit_dialog);
        titleEdit = editDialog.findViewById(R.id.tagTitle);
        artistEdit = editDialog.findViewById(R.id.tagArtist);
        albumEdit = editDialog.findViewById(R.id.tagAlbum);
        editDialog.findViewById(R.id.tagCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editDialog.dismiss();
            }
        });
        editDialog.findViewById(R.id.tagSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On false the dialog stays open, showing either the title error or a toast.
                if (saveTags(editedSong, titleEdit.getText().toString(), artistEdit.getText().toString(),
                        albumEdit.getText().toString())) {
                    editDialog.dismiss();
                }
            }
        });
    }

    public void showEditDialog(Song song) {
        // A null song comes from a picked file that getSongFromPath could not find, or from a
        // result without a usable Song.
        if (song == null) {
            Toast.makeText(this, "Song not found", Toast.LENGTH_SHORT).show();
            return;
        }
        editedSong = song;
        titleEdit.setText(song.getTitle());
        artistEdit.setText(song.getArtist());
        albumEdit.setText(song.getAlbum());
        // Clears any error left over from a previous failed save.
        titleEdit.setError(null);
        editDialog.show();
    }

    /**
     * Writes the three fields into the file's tags, then into its MediaStore row, and reloads the
     * songs. Returns false, having written nothing, for an empty title or a file whose tags cannot
     * be written.
     */
    public boolean saveTags(Song song, String title, String artist, String album) {
        // The trimmed values are both what goes into the tags and what goes into MediaStore.
        title = title.trim();
        artist = artist.trim();
        album = album.trim();
        if (title.isEmpty()) {
            titleEdit.setError("Title can't be empty");
            return false;
        }
        try {
            // Any failure in reading, setting fields or committing returns before the MediaStore
            // update.
            AudioFile audioFile = AudioFileIO.read(new File(song.getPath()));
            Tag tag = audioFile.getTagOrCreateAndSetDefault();
            setTagField(tag, FieldKey.TITLE, title);
            setTagField(tag, FieldKey.ARTIST, artist);
            setTagField(tag, FieldKey.ALBUM, album);
            audioFile.commit();
        } catch (Exception e) {
            Toast.makeText(this, "Could not write the tags of this file", Toast.LENGTH_SHORT).show();
            return false;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        // The row is matched by its DATA column equal to the file's path; if no row matches,
        // nothing is updated.
        getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Media.DATA + " = ?", new String[]{song.getPath()});
        // Reloads the songs so the list and its sections can pick up the new title.
        MediaUtils.refresh(this);
        Toast.makeText(this, "Tags saved", Toast.LENGTH_SHORT).show();
        return true;
    }

    /** An empty value removes the field, as a tag field cannot hold an empty text. */
    private static void setTagField(Tag tag, FieldKey key, String value) throws Exception {
        if (value.isEmpty()) {
            tag.deleteField(key);
        } else {
            tag.setField(key, value);
        }
    }

    // maps each first letter of a song title to the position of its first song
    public final HashMap<String, Integer> buildLetterIndex() {
        // Keys keep the order in which they were first seen. For example, the titles "apple",
        // "Beat", "avocado" give {"A"=0, "B"=1}. A title that starts with a digit is keyed by that
        // digit.
        HashMap<String, Integer> alphabetIndex = new LinkedHashMap<String, Integer>();
        for (int i = 0; i < MediaUtils.getSongs().size(); i++) {
            String title = MediaUtils.getSongs().get(i).getTitle();
            if (title == null || title.isEmpty()) {
                continue;
            }
            String index = title.substring(0, 1).toUpperCase();
            if (!alphabetIndex.containsKey(index)) {
                alphabetIndex.put(index, i);
            }
        }
        return alphabetIndex;
    }

    @Override
    public void onDataChanged() {
        // The map is cleared and refilled rather than replaced, because the adapter holds this
        // same instance.
        letterIndex.clear();
        letterIndex.putAll(buildLetterIndex());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while visible. onDataChanged runs at once to catch any changes made
        // while paused.
        MediaUtils.register(this);
        onDataChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        MediaUtils.unregister(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_tagedit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (id == R.id.folder) {
            openFilePicker();
            return true;
        }
        if (id == R.id.search) {
            // The "Tageditor" extra makes SearchActivity return the picked Song instead of opening
            // the cutter.
            startActivityForResult(new Intent(this, SearchActivity.class).putExtra("Extra", "Tageditor"), REQUEST_SEARCH);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public final void openFilePicker() {
        Intent intent = new Intent(this, Mp3Picker.class);
        intent.putExtra("file_path", Environment.getExternalStorageDirectory().toString());
        intent.putExtra("show_hidden_files", true);
        // the formats whose tags jaudiotagger writes
        ArrayList<String> extensions = new ArrayList<>();
        extensions.add(".mp3");
        extensions.add(".m4a");
        extensions.add(".flac");
        extensions.add(".wav");
        extensions.add(".wma");
        extensions.add(".aif");
        extensions.add(".aiff");
        intent.putExtra("accepted_file_extensions", extensions);
        startActivityForResult(intent, REQUEST_PICK_FILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and results without data are ignored.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_SEARCH && data.hasExtra("Song")) {
            showEditDialog((Song) data.getParcelableExtra("Song"));
        } else if (requestCode == REQUEST_PICK_FILE && data.hasExtra("file_path")) {
            // The path is made absolute before the library lookup; a file not in the library gives
            // null, and showEditDialog shows a toast.
            showEditDialog(MediaUtils.getSongFromPath(new File(data.getStringExtra("file_path")).getAbsolutePath()));
        }
    }

    @Override
    public void onSongSelected(Song song, int position) {
        // A tap in the list opens the same dialog as the search and file picker do.
        showEditDialog(song);
    }
}

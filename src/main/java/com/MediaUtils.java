package com;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.zenverix.mp3merger.mp3cutter.mp3musiceditor.Song;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The song library that most screens share: the audio rows of MediaStore, sorted by title.
 */
public final class MediaUtils {

    /** Told of a song picked in a list. */
    public interface SongSelectListener {
        void onSongSelected(Song song, int position);
    }

    private static final String[] COLUMNS = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA};

    private static final ArrayList<Song> songs = new ArrayList<>();
    private static final List<DataChangeListener> listeners = new ArrayList<>();

    private MediaUtils() {
    }

    /** (Re)loads the songs from MediaStore and tells the listeners. */
    public static void refresh(Context context) {
        ArrayList<Song> loaded = query(context, null, null);
        Collections.sort(loaded, (a, b) -> String.valueOf(a.getTitle()).compareToIgnoreCase(String.valueOf(b.getTitle())));
        songs.clear();
        songs.addAll(loaded);
        for (DataChangeListener listener : new ArrayList<>(listeners)) {
            listener.onDataChanged();
        }
    }

    private static ArrayList<Song> query(Context context, String selection, String[] args) {
        ArrayList<Song> result = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                COLUMNS, selection, args, null);
        if (cursor == null) {
            return result;
        }
        try {
            while (cursor.moveToNext()) {
                Song song = new Song();
                song.setId(cursor.getString(0));
                song.setTitle(cursor.getString(1));
                song.setArtist(cursor.getString(2));
                song.setAlbum(cursor.getString(3));
                song.setAlbumId(cursor.getString(4));
                song.setDuration(cursor.getString(5));
                song.setPath(cursor.getString(6));
                result.add(song);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public static ArrayList<Song> getSongs() {
        return songs;
    }

    /** The loaded song whose file is at path, else the file's song read from its own tags, or null. */
    public static Song getSongFromPath(String path) {
        for (Song song : songs) {
            if (path.equals(song.getPath())) {
                return song;
            }
        }
        return readSong(new File(path));
    }

    /** The song of a file read for its own tags, or null for a file the platform can't read. */
    private static Song readSong(File file) {
        if (!file.canRead()) {
            return null;
        }
        android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String duration = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration == null) {
                return null;
            }
            Song song = new Song();
            String title = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_TITLE);
            song.setTitle(title == null ? file.getName() : title);
            song.setArtist(retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST));
            song.setAlbum(retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM));
            song.setDuration(duration);
            song.setPath(file.getAbsolutePath());
            return song;
        } catch (RuntimeException e) {
            return null; // not a file the platform can read: no song
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public static void register(DataChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void unregister(DataChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Fills out with the song of an opened file and returns the index to start at. A file that
     * MediaStore does not know is read for its own tags; an unreadable one gives no song.
     */
    public static int loadSongsFromFile(Context context, File file, String type, List<Song> out) {
        ArrayList<Song> found = query(context, MediaStore.Audio.Media.DATA + " = ?",
                new String[]{file.getAbsolutePath()});
        if (found.isEmpty()) {
            Song song = readSong(file);
            if (song != null) {
                found.add(song);
            }
        }
        out.addAll(found);
        return 0;
    }
}

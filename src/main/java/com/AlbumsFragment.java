package com;

import com.zenverix.mp3merger.mp3cutter.mp3musiceditor.Song;

/** The player's "Album" tab: a row per album; a tap plays the album's songs. */
public class AlbumsFragment extends SongGroupFragment {
    @Override
    public String groupOf(Song song) {
        return song.getAlbum();
    }
}

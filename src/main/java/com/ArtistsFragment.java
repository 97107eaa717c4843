package com;

import com.zenverix.mp3merger.mp3cutter.mp3musiceditor.Song;

/** The player's "Artists" tab: a row per artist; a tap plays the artist's songs. */
public class ArtistsFragment extends SongGroupFragment {
    @Override
    public String groupOf(Song song) {
        return song.getArtist();
    }
}

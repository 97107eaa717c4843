package com;

import com.zenverix.mp3merger.mp3cutter.mp3musiceditor.Song;

import java.util.List;

/**
 * The songs a song list shows, and who is told when one of them is picked.
 */
public class SongListModel {
    private final List<Song> songs;
    private MediaUtils.SongSelectListener listener;

    public SongListModel(List<Song> songs) {
        this.songs = songs;
    }

    public List<Song> getSongs() {
        return songs;
    }

    public void setListener(MediaUtils.SongSelectListener listener) {
        this.listener = listener;
    }

    public MediaUtils.SongSelectListener getListener() {
        return listener;
    }
}

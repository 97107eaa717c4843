package com;

import android.content.Intent;

import com.zenverix.mp3merger.mp3cutter.mp3musiceditor.FolderActivity;
import com.zenverix.mp3merger.mp3cutter.mp3musiceditor.Song;

import java.io.File;
import java.util.List;

/**
 * The player's "Folder" tab: a row per folder that holds songs, by the folder's own name, which
 * is how FolderActivity finds its songs. A tap opens FolderActivity.
 */
public class FoldersFragment extends SongGroupFragment {
    @Override
    public String groupOf(Song song) {
        return new File(song.getPath()).getParentFile().getName();
    }

    @Override
    public void onGroupClick(String name, List<Song> songs) {
        startActivity(new Intent(getActivity(), FolderActivity.class).putExtra("clickedfolder", name));
    }
}

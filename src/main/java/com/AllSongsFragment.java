package com;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenverix.mp3merger.mp3cutter.mp3musiceditor.PlayerController;
import com.zenverix.mp3merger.mp3cutter.mp3musiceditor.R;
import com.zenverix.mp3merger.mp3cutter.mp3musiceditor.Song;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The player's "All" tab: every song of the library. A tap plays the list from that song.
 */
public class AllSongsFragment extends Fragment implements DataChangeListener, MediaUtils.SongSelectListener {
    public final ArrayList<Song> songs = new ArrayList<>();
    public SectionedSongAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_all_songs, container, false);
        RecyclerView list = view.findViewById(R.id.songList);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.addItemDecoration(new DividerDecoration(getActivity()));
        adapter = new SectionedSongAdapter(new HashMap<String, Integer>());
        SongListModel model = new SongListModel(songs);
        model.setListener(this);
        adapter.setModel(model);
        list.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        MediaUtils.register(this);
        onDataChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        MediaUtils.unregister(this);
    }

    @Override
    public void onDataChanged() {
        songs.clear();
        songs.addAll(MediaUtils.getSongs());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSongSelected(Song song, int position) {
        PlayerController.setQueue(new ArrayList<>(songs), position);
    }
}

/*
 * Lists groups of library songs. onDataChanged rebuilds the groups map from MediaUtils.getSongs
 * and refills the ArrayAdapter with its keys, so row n is the n-th key in sorted order.
 * onItemClick reads the key back from the adapter and hands that group's songs to onGroupClick.
 * The fragment listens to MediaUtils only between onResume and onPause. onResume also rebuilds at
 * once, so changes made while paused show up. onCreateView must run first, because adapter is
 * created there.
 */
package com;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.zenverix.mp3merger.mp3cutter.mp3musiceditor.PlayerController;
import com.zenverix.mp3merger.mp3cutter.mp3musiceditor.R;
import com.zenverix.mp3merger.mp3cutter.mp3musiceditor.Song;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * A player tab that groups the library's songs by groupOf, a row per group in name order.
 * A tap plays the group's songs.
 */
public abstract class SongGroupFragment extends Fragment implements DataChangeListener, AdapterView.OnItemClickListener {
    /**
     * The TreeMap keeps names in case-sensitive String order, so "Zed" sorts before "abc". The
     * list rows follow that order.
     */
    public final TreeMap<String, List<Song>> groups = new TreeMap<>();
    public ArrayAdapter<String> adapter;

    /** The name of the song's group. */
    public abstract String groupOf(Song song);

    public void onGroupClick(String name, List<Song> songs) {
        // The queue gets its own copy of the group's songs and starts at the first one.
        PlayerController.setQueue(new ArrayList<>(songs), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_song_groups, container, false);
        ListView list = view.findViewById(R.id.groupList);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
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
        groups.clear();
        for (Song song : MediaUtils.getSongs()) {
            String name = groupOf(song);
            // Songs with no group name share one "Unknown" row. A real group with that name would
            // merge into it.
            if (name == null) {
                name = "Unknown";
            }
            if (!groups.containsKey(name)) {
                groups.put(name, new ArrayList<Song>());
            }
            groups.get(name).add(song);
        }
        adapter.clear();
        adapter.addAll(groups.keySet());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String name = adapter.getItem(position);
        // This relies on the adapter's items being exactly the map's keys. onDataChanged keeps
        // that true by refilling both together.
        onGroupClick(name, groups.get(name));
    }
}

package com;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenverix.mp3merger.mp3cutter.mp3musiceditor.R;
import com.zenverix.mp3merger.mp3cutter.mp3musiceditor.Song;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * A list of songs, one row each with its title, artist and duration. A row whose position is
 * marked true in the map shows its title in the accent colour.
 */
public class SongListAdapter extends ArrayAdapter<Song> {
    private final int layout;
    private final HashMap<Integer, Boolean> marks;
    private ArrayList<Song> songs;

    public SongListAdapter(Context context, int layout, ArrayList<Song> songs, HashMap<Integer, Boolean> marks) {
        super(context, layout, songs);
        this.layout = layout;
        this.songs = songs;
        this.marks = marks;
    }

    /** Shows songs in place of the list shown so far. */
    public void updateSongs(ArrayList<Song> songs) {
        this.songs = songs;
    }

    @Override
    public int getCount() {
        return songs.size();
    }

    @Override
    public Song getItem(int position) {
        return songs.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layout, parent, false);
        Song song = getItem(position);
        TextView title = row.findViewById(R.id.SongTitleTextView);
        title.setText(song.getTitle());
        title.setTextColor(Boolean.TRUE.equals(marks.get(position))
                ? ContextCompat.getColor(getContext(), R.color.colorAccent) : 0xFF212121);
        ((TextView) row.findViewById(R.id.SongArtistTextView)).setText(song.getArtist());
        long seconds = song.getDuration() / 1000;
        ((TextView) row.findViewById(R.id.SongDurationTextView))
                .setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
        return row;
    }
}

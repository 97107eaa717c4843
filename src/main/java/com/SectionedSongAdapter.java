/*
 * Binds the songs of a SongListModel to RecyclerView rows and sends taps back to that model's
 * listener. The letter map is kept exactly as given and served by getLetterPositions to the letter
 * bar and DividerDecoration2. The adapter never rebuilds that map, so it has to match the order of
 * the model's songs.
 */
package com;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenverix.mp3merger.mp3cutter.mp3musiceditor.R;
import com.zenverix.mp3merger.mp3cutter.mp3musiceditor.Song;

import java.util.HashMap;

/**
 * A row per song of the model, its title and artist. A tap tells the model's SongSelectListener.
 * The letter map it is given (first letter to first position) drives the letter bar.
 */
public class SectionedSongAdapter extends RecyclerView.Adapter<SectionedSongAdapter.SongHolder>
        implements LetterIndexAdapter {
    private final HashMap<String, Integer> letterPositions;
    /**
     * Null until setModel is called. getItemCount reports 0 while it is null, so no row is bound
     * before then.
     */
    private SongListModel model;

    public SectionedSongAdapter(HashMap<String, Integer> letterPositions) {
        this.letterPositions = letterPositions;
    }

    public void setModel(SongListModel model) {
        this.model = model;
        // Forces a full rebind, because the new model may hold an entirely different list. The
        // letter map stays as it was.
        notifyDataSetChanged();
    }

    @Override
    public HashMap<String, Integer> getLetterPositions() {
        return letterPositions;
    }

    @Override
    public int getItemCount() {
        return model == null ? 0 : model.getSongs().size();
    }

    @Override
    public SongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SongHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sectioned_song_item, parent, false));
    }

    @Override
    public void onBindViewHolder(SongHolder holder, int position) {
        Song song = model.getSongs().get(position);
        holder.title.setText(song.getTitle());
        holder.artist.setText(song.getArtist());
    }

    public class SongHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final TextView artist;

        SongHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.songTitle);
            artist = itemView.findViewById(R.id.songArtist);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is NO_POSITION while a row is being removed or before layout, and such
            // taps are dropped. Otherwise the position indexes the model's list directly, just as
            // onBindViewHolder does.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && model.getListener() != null) {
                model.getListener().onSongSelected(model.getSongs().get(position), position);
            }
        }
    }
}

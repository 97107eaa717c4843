/*
 * A small now-playing bar that mirrors PlayerController's shared state. While resumed it is
 * registered as a state listener, and each state change copies the current song's title and artist
 * into the bar and picks the play or pause icon. Clicks on the bar, its play button and its skip
 * button are told apart by view id and go to the now-playing screen or to PlayerController.
 */
package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.FontHelper;

public class MiniplayerFragment extends Fragment implements PlayerController.StateListener, View.OnClickListener {
    public TextView titleText;
    public TextView detailText;
    public ImageView playButton;

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the listener registration made in onResume.
        PlayerController.removeStateListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes at once after registering, since changes made while paused were not delivered
        // here; the views from onCreateView already exist by then.
        PlayerController.addStateListener(this);
        onStateChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_miniplayer, container, false);


        this.titleText = (TextView) view.findViewById(R.id.textNowPlayingTitle);
        this.detailText = (TextView) view.findViewById(R.id.textNowPlayingDetail);
        this.playButton = (ImageView) view.findViewById(R.id.playButton);
        view.setOnClickListener(this);
        this.playButton.setOnClickListener(this);
        view.findViewById(R.id.skipButton).setOnClickListener(this);
        FontHelper.applyFont(this.titleText, "Raleway-SemiBold.ttf");
        FontHelper.applyFont(this.detailText, "Raleway-Regular.ttf");

        return view;
    }

    @Override
    public void onClick(View view) {
        // Clicks are routed by the clicked view's id; unlisted ids do nothing.
        switch (view.getId()) {
            case R.id.miniplayer:
                startActivity(new Intent(getActivity(), NowPlayingScreen.class));
                return;
            case R.id.playButton:
                PlayerController.togglePlayPause();
                return;
            case R.id.skipButton:
                PlayerController.skipNext();
                return;
            default:
                return;
        }
    }

    @Override
    public void onStateChanged() {
        Song song = PlayerController.getCurrentSong();
        // With no current song the bar keeps whatever it showed before, icon included.
        if (song != null) {
            this.titleText.setText(song.getTitle());

            this.detailText.setText(song.getArtist());
            // The icon shows the action a tap performs: pause while playing, play otherwise.
            if (PlayerController.isPlaying()) {
                this.playButton.setImageResource(R.drawable.ic_pause_player);
            } else {
                this.playButton.setImageResource(R.drawable.ic_play_player);
            }
        }
    }
}

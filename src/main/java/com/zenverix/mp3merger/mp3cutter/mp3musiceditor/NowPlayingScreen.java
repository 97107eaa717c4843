/*
 * A full-screen player view that mirrors PlayerController's current song, art, duration and play
 * state, and sends button taps back to it. A background thread posts a position update to the UI
 * every 200 ms while its running flag is set. The seek bar callbacks set userSeeking so those
 * updates skip the bar while the user drags it. handleIntent also plays audio files handed to this
 * screen: it loads songs through MediaUtils and queues them at once if the player service is
 * bound, or otherwise waits for the service's REFRESH broadcast. onResume adds the screen as a
 * state listener and syncs it immediately. onPause removes the listener and stops the update loop.
 */
package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.BaseActivity;
import com.MediaUtils;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;

public class NowPlayingScreen extends BaseActivity implements PlayerController.StateListener, View.OnClickListener {

    /**
     * One Runnable is reused across threads, and its running flag decides whether the loop keeps
     * going.
     */
    public final ProgressUpdater progressUpdater = new ProgressUpdater(this);
    public RelativeLayout rootLayout;
    public CircularSeekBar seekBar;
    public TextView titleView;
    public TextView subtitleView;
    public TimeView timeView;
    public ImageView playButton;
    public ImageView nextButton;
    public ImageView prevButton;
    public ImageView shareButton;
    public ImageView backImage;
    public ImageView repeatButton;
    public ImageView menuButton;
    public VolumeBar volumeBar;
    public ImageView eqButton;
    // While set, progress updates leave the seek bar alone
    public boolean userSeeking = false;
    public Song currentSong;
    /**
     * onStateChanged replaces this with a fresh Thread each time it needs the loop, because a
     * Thread object can only be started once.
     */
    public Thread progressThread = new Thread(progressUpdater);
    // The receiver that waits for the player service to bind, while it waits
    public BroadcastReceiver pendingReceiver;

    public final void handleIntent(final Intent intent) {

        // Acts only when the intent has both data and a MIME type, and the type contains "audio"
        // or one of the listed application types. For example, "audio/mpeg" is handled, while
        // "video/mp4" is ignored and nothing happens.
        if (intent.getData() != null && intent.getType() != null && (intent.getType().contains("audio") || intent.getType().contains("application/ogg") ||
                intent.getType().contains("application/x-ogg") || intent.getType().contains("application/itunes"))) {

            int startIndex;
            ArrayList<Song> songs = new ArrayList<>();
            try {
                // Fills songs and returns the index to start playing from.
                startIndex = MediaUtils.loadSongsFromFile(NowPlayingScreen.this, new File(intent.getData().getPath()), intent.getType(), songs);
            } catch (Exception error) {
                error.printStackTrace();
                // Any loading failure is treated as an empty result, which leads to the toast and
                // finish below.
                startIndex = 0;
                songs = new ArrayList<>();
            }

            if (songs.size() == 0) {
                Toast.makeText(this, R.string.message_play_error_not_found, Toast.LENGTH_SHORT).show();
                finish();
            } else  if (PlayerController.isServiceBound()) {
                PlayerController.setQueue(songs, startIndex);
                PlayerController.play();
            } else {
                // These are copied into final locals because the anonymous receiver captures them.
                final ArrayList<Song> finalSongs = songs;
                final int finalStartIndex = startIndex;
                // The player service is not bound yet. This one-time receiver waits for the
                // REFRESH broadcast, applies the queue, then unregisters itself; onDestroy
                // unregisters it if it is still waiting.
                registerReceiver(pendingReceiver = new BroadcastReceiver() {

                    public void onReceive(Context context, Intent intent) {
                        // Unregisters first, so a later REFRESH broadcast cannot queue the same
                        // songs again.
                        unregisterReceiver(this);
                        pendingReceiver = null;
                        PlayerController.setQueue(finalSongs, finalStartIndex);
                        PlayerController.play();
                    }
                }, new IntentFilter(PlayerService.ACTION_REFRESH));
            }
        }
    }

    public final void setupVolumeControl() {
        try {
            final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The bar's range is 0 to the music stream's maximum volume, and it starts at the
            // current volume.
            volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Every progress change sets the music volume, whether it comes from touch or
                    // code, because fromUser isn't checked. Flag 0 asks for no system volume UI.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            });
        } catch (Exception e) {
            // If setup fails, the error is logged and the bar keeps whatever range and listener it
            // already had.
            e.printStackTrace();
        }
    }

    public final void showSnackbar(String msg) {
        Snackbar.make(rootLayout, msg, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onStateChanged() {
        final Song currentSong = PlayerController.getCurrentSong();
        // Album art is reloaded only when the song differs by equals from the one last shown, or
        // on the first call. Play and pause changes keep the current image.
        if (this.currentSong == null || !this.currentSong.equals(currentSong)) {
            Bitmap albumArt = PlayerController.getAlbumArt();
            if (albumArt == null) {
                // With no album art, the default drawable goes through the same processArt step as
                // real art.
                backImage.setImageBitmap(MyApplication.processArt(((BitmapDrawable) getResources().getDrawable(R.drawable.ic_default_image)).getBitmap()));
            } else {
                backImage.setImageBitmap(MyApplication.processArt(albumArt));
            }
            this.currentSong = currentSong;
        }
        if (currentSong != null) {
            titleView.setText(currentSong.getTitle());
            subtitleView.setText(currentSong.getArtist());
            int duration = PlayerController.getDuration();
            timeView.setTime(duration);
            // The seek bar's maximum is the song duration, so its progress values and seekTo share
            // PlayerController's position units.
            seekBar.setMax(duration);
            // A new update thread is started only when the loop isn't already running, so repeated
            // state changes don't stack threads.
            if (!progressUpdater.isRunning()) {
                progressThread = new Thread(progressUpdater);
                progressThread.start();
            }

        } else {
            titleView.setText("Unknown Song");
            subtitleView.setText("Unknown Artist");
        }

        // The seek bar is disabled when no song is loaded.
        seekBar.setEnabled(currentSong != null);
        playButton.setImageResource(PlayerController.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
    }

    @Override
    public void onClick(View v) {
        if (v == this.playButton) {
            PlayerController.togglePlayPause();
        } else if (v == this.prevButton) {
            PlayerController.skipPrevious();

        } else if (v == nextButton) {
            PlayerController.skipNext();

        } else if (v == eqButton){
            startActivity(new Intent(this, EqualizerActivity.class));

        }
        else if (v == this.menuButton) {

            // The menu button simply closes this screen.
            finish();
        }
        else if (v == this.shareButton) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("audio/*");
            File file = new File(PlayerController.getCurrentSong().getPath());
            // The authority is the package name plus ".provider". It must match a FileProvider
            // declared for this app, or getUriForFile throws.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, this.getPackageName() + ".provider", file));
            startActivity(Intent.createChooser(intent, "Share Sound File"));
        }else if (v == this.repeatButton) {
        // Cycle through repeat modes
        PlayerController.cycleRepeatMode();

        // Update the repeat button to show the new mode
        if (PlayerController.isRepeatAll()) {
            // The new mode is read back after cycling. Repeat-all and repeat-one show their icons
            // at full alpha (0xFF). Off shows the repeat icon at half alpha (0x80 of 0xFF).
            showSnackbar(getResources().getString(R.string.confirm_enable_repeat));
            repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_24dp));
            repeatButton.setAlpha(0xFF);
        } else if (PlayerController.isRepeatOne()) {
            showSnackbar(getResources().getString(R.string.confirm_enable_repeat_one));
            repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_24dp));
            repeatButton.setAlpha(0xFF);
        } else {
            repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_24dp));
            showSnackbar(getResources().getString(R.string.confirm_disable_repeat));
            repeatButton.setAlpha(0x80);
        }
    }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_now_playing_screen);
        rootLayout =  findViewById(R.id.activity_now_playing_screen);
        menuButton = ((ImageView)findViewById(R.id.menuImageview));
        eqButton = ((ImageView)findViewById(R.id.EQEffectImageView));
        backImage = ((ImageView)findViewById(R.id.backImageview));
        seekBar = ((CircularSeekBar)findViewById(R.id.seekbar));
        volumeBar = ((VolumeBar)findViewById(R.id.volumeBar));
        titleView = ((TextView)findViewById(R.id.songTitle));
        subtitleView = ((TextView)findViewById(R.id.songsubTitle));
        timeView = ((TimeView)findViewById(R.id.time));
        playButton = ((ImageView)findViewById(R.id.playSong));
        nextButton = ((ImageView)findViewById(R.id.nextSong));
        prevButton = ((ImageView)findViewById(R.id.prevSong));
        shareButton = (ImageView)findViewById(R.id.ShareSong);
        repeatButton = ((ImageView)findViewById(R.id.RepeateInmagView));
        if (volumeBar != null) {
            setupVolumeControl();
        }

        playButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        eqButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {

            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    PlayerController.seekTo(progress);
                }
            }

            @Override
            public void onStartTracking(CircularSeekBar seekBar) {
                userSeeking = true;
            }

            @Override
            public void onStopTracking(CircularSeekBar seekBar) {
                userSeeking = false;
            }
        });
        // The initial icon reflects the current mode. Repeat-one swaps the icon, off dims it, and
        // repeat-all keeps the layout's own icon.
        if(PlayerController.isRepeatOne()) {
            repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_24dp));
        } else if (!PlayerController.isRepeatAll()) {
            repeatButton.setAlpha(0x80);
        }


        // Handles the launch intent here. onNewIntent covers intents that arrive while this screen
        // is reused.
        handleIntent(getIntent());

    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }



    @Override
    public void onPause() {
        super.onPause();
        PlayerController.removeStateListener(this);
        // Clearing running makes the loop exit after its current sleep of at most 200 ms.
        progressUpdater.stop();
        progressThread = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        PlayerController.addStateListener(this);
        // The listener reports only later changes, so the screen syncs once by calling this
        // itself.
        onStateChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set only while the receiver registered in handleIntent is still waiting for the service.
        if (pendingReceiver != null) {
            unregisterReceiver(pendingReceiver);
        }
    }

    /**
     * The update loop behind the seek bar and time display. run sets running, then posts uiUpdater
     * to the UI thread every 200 ms until stop clears the flag. uiUpdater reads the player
     * position and writes it to the time view, and also to the seek bar unless the user is
     * dragging it.
     */
    public class ProgressUpdater implements Runnable, PlayerController.StateListener {
        public NowPlayingScreen screen;
        public boolean running;
        public final Runnable uiUpdater = new Runnable() {

            public void run() {
                final int position = PlayerController.getPosition();
                // While the user drags, only the time view follows playback, so the bar isn't
                // pulled away from the finger.
                if (!ProgressUpdater.this.screen.userSeeking) {
                    ProgressUpdater.this.screen.seekBar.setProgress(position);
                }
                ProgressUpdater.this.screen.timeView.setTime(position);
            }
        };

        @Override
        public void onStateChanged() {
            boolean prevState = this.running;
            this.running = PlayerController.isPlaying();
            if (!prevState && this.running) {
                ProgressUpdater.this.screen.progressThread.run();
            }

        }

        public boolean isRunning() {return running; }

        public ProgressUpdater(NowPlayingScreen instance) {
            screen = instance;
        }

        public void stop() {
            this.running = false;
        }

        @Override
        public void run() {
            // Set here and cleared only by stop, so isRunning reports true from the moment the
            // thread starts.
            running = true;
            while (true) {
                if (!running) {
                    break;
                }
                NowPlayingScreen.this.runOnUiThread(this.uiUpdater);
                try {
                    // A 200 ms pause gives about five position updates per second.
                    Thread.sleep(200);
                } catch (Exception e) {

                }
            }

        }
    }
}

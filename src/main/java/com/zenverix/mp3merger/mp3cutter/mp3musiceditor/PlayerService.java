/*
 * Holds a queue of songs and a current position, loads the song at that position into one
 * MediaPlayer, and exposes control through a binder that loads, plays, pauses, stops, seeks and
 * skips. Every change is announced by a REFRESH broadcast sent only to this package, and failures
 * by an ERROR broadcast that carries a message. The prepared flag guards each player call that
 * needs a loaded song. Shuffle and repeat decide what happens when a song ends and which song
 * skipNext picks.
 */
package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.IPlayerService;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Plays a queue of songs with one MediaPlayer. After each change it broadcasts REFRESH, which
 * PlayerController.Listener turns into state callbacks; a song that cannot be played is broadcast
 * as ERROR with its message. Shuffle and repeat come from setPlaybackMode and from the
 * "prefShuffle" and "prefRepeat" preferences.
 */
public class PlayerService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String ACTION_REFRESH = "exampledev.jockey.player.REFRESH";
    public static final String ACTION_ERROR = "exampledev.jockey.player.ERROR";
    public static final String EXTRA_ERROR = "exampledev.jockey.player.ERROR:MSG";
    // Repeat modes as PlayerController stores them in "prefRepeat"
    public static final int REPEAT_ONE = 1;
    public static final int REPEAT_ALL = 2;

    public final PlayerBinder binder = new PlayerBinder();
    public final ArrayList<Song> queue = new ArrayList<>();
    public final Random random = new Random();
    public MediaPlayer player;
    public SharedPreferences prefs;
    public int position;
    // True while the current song is loaded, so the player may start, pause and seek
    public boolean prepared;
    public boolean shuffle;
    public int repeat;

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
        // Called with a null key to read the starting shuffle and repeat values before any change
        // arrives.
        onSharedPreferenceChanged(prefs, null);
    }

    @Override
    public void onDestroy() {
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        shuffle = preferences.getBoolean("prefShuffle", false);
        // These reads replace any values set through setPlaybackMode whenever a preference
        // changes.
        repeat = preferences.getInt("prefRepeat", 0);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // REPEAT_ONE replays the same song from the start. Otherwise playback stops only on the
        // last song with neither shuffle nor REPEAT_ALL set, and every other case moves on through
        // skipNext.
        if (repeat == REPEAT_ONE) {
            player.seekTo(0);
            player.start();
            refresh();
        } else if (!shuffle && repeat != REPEAT_ALL && position == queue.size() - 1) {
            // The end of the queue: playback stops on the last song
            refresh();
        } else {
            binder.skipNext();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        prepared = false;
        error("Playback error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    /** Loads the queue's song at index and, if start is set, plays it. */
    public void load(int index, boolean start) {
        // position changes before loading, so after a failed load it still points at that song and
        // play tries it again.
        position = index;
        prepared = false;
        player.reset();
        Song song = queue.get(index);
        try {
            player.setDataSource(song.getPath());
            player.prepare();
            prepared = true;
            if (start) {
                player.start();
            }
        } catch (Exception e) {
            error("Could not play " + song.getTitle() + ": " + e.getMessage());
        }
        // Refresh is sent after success and after failure alike, so listeners see the new position
        // either way.
        refresh();
    }

    public void refresh() {
        sendBroadcast(new Intent(ACTION_REFRESH).setPackage(getPackageName()));
    }

    public void error(String message) {
        sendBroadcast(new Intent(ACTION_ERROR).setPackage(getPackageName()).putExtra(EXTRA_ERROR, message));
    }

    public class PlayerBinder extends IPlayerService.Stub {
        @Override
        public void setQueue(List<Song> songs, int start) {
            // The queue is replaced by the given songs; start must be a valid index into them, and
            // an empty list loads nothing.
            queue.clear();
            queue.addAll(songs);
            if (!queue.isEmpty()) {
                load(start, true);
            }
        }

        @Override
        public List<Song> getQueue() {
            // Returns a copy, so callers cannot change the queue.
            return new ArrayList<>(queue);
        }

        @Override
        public Song getCurrentSong() {
            return queue.isEmpty() ? null : queue.get(position);
        }

        @Override
        public void play() {
            if (prepared) {
                player.start();
                refresh();
            } else if (!queue.isEmpty()) {
                // The player is not prepared after stop, an error or a failed load, so the current
                // song is loaded again and played.
                load(position, true);
            }
        }

        @Override
        public void pause() {
            if (prepared && player.isPlaying()) {
                player.pause();
            }
            refresh();
        }

        @Override
        public void stop() {
            if (prepared) {
                player.stop();
                // A stopped player must be prepared again before it plays
                prepared = false;
            }
            refresh();
        }

        @Override
        public void skipNext() {
            if (queue.isEmpty()) {
                return;
            }
            // Without shuffle, this wraps from the last song to the first.
            int next = (position + 1) % queue.size();
            if (shuffle && queue.size() > 1) {
                // Any other song of the queue
                next = random.nextInt(queue.size() - 1);
                // Drawing from one fewer value and stepping over the current position makes every
                // other song equally likely: with 4 songs and position 2, the draws 0, 1 and 2 map
                // to 0, 1 and 3.
                if (next >= position) {
                    next++;
                }
            }
            load(next, true);
        }

        @Override
        public void skipPrevious() {
            if (!queue.isEmpty()) {
                // Adding the size before the modulo keeps the index positive, so position 0 of 5
                // goes to 4.
                load((position + queue.size() - 1) % queue.size(), true);
            }
        }

        @Override
        public void seekTo(int time) {
            if (prepared) {
                player.seekTo(time);
            }
            refresh();
        }

        @Override
        public boolean isPlaying() {
            return prepared && player.isPlaying();
        }

        @Override
        public int getPosition() {
            return prepared ? player.getCurrentPosition() : 0;
        }

        @Override
        public int getDuration() {
            if (prepared) {
                return player.getDuration();
            }
            Song song = getCurrentSong();
            // Until the song is prepared, the current song's stored duration is used, or 0 if the
            // queue is empty.
            return song == null ? 0 : (int) song.getDuration();
        }

        @Override
        public int getSessionId() {
            return player.getAudioSessionId();
        }

        @Override
        public void setPlaybackMode(boolean shuffleOn, int repeatMode) {
            // Sets the modes for this service only; the next preference change overwrites them.
            shuffle = shuffleOn;
            repeat = repeatMode;
            refresh();
        }
    }
}

/*
 * Wraps a bound player service behind static calls, so any screen can control playback without
 * holding the binder. connect binds once and keeps the context. ServiceConnector stores the binder
 * and sends a refresh broadcast, and the Listener receiver turns refresh and error broadcasts into
 * StateListener and ErrorListener callbacks. Every query falls back to a fixed default when the
 * service is unbound or a remote call throws, and every control call is skipped when unbound.
 * Repeat mode lives in default shared preferences, which need appContext set by connect first, and
 * album art is cached in a static field that control calls and refreshes clear.
 */
package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.AlbumArtLoader;
import com.IPlayerService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class PlayerController {

    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected.
     */
    public static IPlayerService service;
    /**
     * Hash sets, so adding the same listener twice keeps one entry and removing an absent one does
     * nothing; sameness follows the listener's equals and hashCode.
     */
    public static Set<StateListener> stateListeners = new HashSet<>();
    public static Set<ErrorListener> errorListeners = new HashSet<>();
    /**
     * Set by the first connect call only; the preference reads in the repeat methods depend on it
     * being non-null.
     */
    public static Context appContext;
    /**
     * Cached art for the current song; null means not yet loaded or cleared.
     */
    public static Bitmap albumArt;

    public static void cycleRepeatMode() {
        // Mode values: 1 is repeat one (isRepeatOne), 2 is repeat all (isRepeatAll), and 0 is
        // neither.
        int repeatMode = PreferenceManager.getDefaultSharedPreferences(appContext).getInt("prefRepeat", 0);

        // Cycles 0 -> 1 -> 2 -> 0; any other stored value moves to 1
        switch (repeatMode) {
            case 1:
                repeatMode = 2;
                break;
            case 2:
                repeatMode = 0;
                break;
            default:
                repeatMode = 1;
                break;
        }

        // The new mode is written with apply, which saves asynchronously. The service receives the
        // stored shuffle flag unchanged alongside the new mode; when unbound, only the preference
        // changes.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
        settings.edit().putInt("prefRepeat", repeatMode).apply();

        if (service != null) {
            try {
                service.setPlaybackMode(settings.getBoolean("prefShuffle", false), repeatMode);
            } catch (RemoteException err) {
                Log.w(PlayerController.class.getSimpleName(), err);
            }
        }
    }

    public static int getSessionId() {
        try {
            // Returns 0 when the remote call throws.
            return service.getSessionId();
        } catch (RemoteException err) {
            Log.w(PlayerController.class.getSimpleName(), err);
        }

        return 0;
    }

    public static int getPosition() {
        int time = 0;

        if (service != null) {
            try {
                time = service.getPosition();
            } catch (RemoteException err) {
                Log.w(PlayerController.class.getSimpleName(), err);
            }
        }
        return time;
    }

    public static int getDuration() {
        // Defaults to Integer.MAX_VALUE rather than 0, so a progress ratio built from
        // getPosition's 0 fallback is 0 / Integer.MAX_VALUE = 0 instead of a division by zero.
        int time = Integer.MAX_VALUE;

        if (service != null) {
            try {
                time = service.getDuration();
            } catch (RemoteException err) {
                Log.w(PlayerController.class.getSimpleName(), err);
            }
        }
        return time;
    }

    /**
     * An unbound or failed call gets a new empty list each time, so callers can iterate in those
     * cases without a null check; the service's list is returned as received.
     */
    public static List<Song> getQueue() {
        if (service == null) {
            return new ArrayList<>();
        }

        try {
            return service.getQueue();
        } catch (RemoteException err) {
            Log.w(PlayerController.class.getSimpleName(), err);
        }
        return new ArrayList<>();
    }

    public static Bitmap getAlbumArt() {
        // Art is cached until play, pause, a skip, stop or a REFRESH broadcast clears it. A null
        // load result is retried on the next call.
        if (albumArt == null) {
            // The song comes from getCurrentSong, so an unbound service passes null to the loader.
            albumArt = AlbumArtLoader.getAlbumArt(getCurrentSong());
        }
        return albumArt;
    }

    public static Song getCurrentSong() {
        Song currentSong = null;

        if (service != null) {
            try {
                currentSong = service.getCurrentSong();
            } catch (RemoteException err) {
                Log.w(PlayerController.class.getSimpleName(), err);
            }
        }

        return currentSong;
    }

    public static boolean isPlaying() {
        boolean playing = false;

        if (service != null) {
            try {
                playing = service.isPlaying();
            } catch (RemoteException err) {
                Log.w(PlayerController.class.getSimpleName(), err);
            }
        }
        return playing;
    }

    public static boolean isRepeatOne() {
        // Reads the preference on each call, so a cycleRepeatMode change shows at once; mode 0
        // makes both this and isRepeatAll false.
        return PreferenceManager.getDefaultSharedPreferences(appContext).getInt("prefRepeat", 0) == 1;
    }

    public static boolean isRepeatAll() {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getInt("prefRepeat", 0) == 2;
    }

    public static boolean isServiceBound() {
        return service != null;
    }

    public static void pause() {
        if (service != null) {
            try {
                // Art is cleared and listeners notified only after the remote call returns; if it
                // throws, the cache and listeners are left as they were.
                service.pause();
                albumArt = null;
                dispatchStateChanged();
            } catch (RemoteException err) {
                Log.w(PlayerController.class.getSimpleName(), err);
            }

        }
    }

    /**
     * Plays the current song. Like pause, it clears the cached art before notifying.
     */
    public static void play() {
        if (service != null) {
            try {
                service.play();
                albumArt = null;
                dispatchStateChanged();
            } catch (RemoteException err) {
                Log.w(PlayerController.class.getSimpleName(), err);
            }
        }
    }

    /**
     * Pauses while playing, else plays. Like pause, it clears the cached art before notifying.
     */
    public static void togglePlayPause() {
        if (service != null) {
            try {
                // The choice follows the state the service reports rather than any local flag; a
                // throw from either remote call skips the clear and the notify.
                if (service.isPlaying()) {
                    service.pause();
                } else {
                    service.play();
                }
                albumArt = null;
                dispatchStateChanged();
            } catch (RemoteException err) {
                Log.w(PlayerController.class.getSimpleName(), err);
            }
        }
    }

    /**
     * Unlike the transport calls, seeking and setting the queue neither clear the art nor notify
     * listeners.
     */
    public static void seekTo(int time) {
        if (service != null) {
            try {
                service.seekTo(time);
            } catch (RemoteException err) {
                Log.w(PlayerController.class.getSimpleName(), err);
            }
        }
    }

    public static void setQueue(List<Song> queue, int position) {
        if (service != null) {
            try {
                // position is passed to the service without a range check here.
                service.setQueue(queue, position);
            } catch (RemoteException err) {
                Log.w(PlayerController.class.getSimpleName(), err);
            }
        }
    }

    public static void skipPrevious() {
        if (service != null) {
            try {
                service.skipPrevious();
                albumArt = null;
                dispatchStateChanged();
            } catch (RemoteException err) {
                Log.w(PlayerController.class.getSimpleName(), err);
            }
        }
    }

    public static void skipNext() {
        if (service != null) {
            try {
                service.skipNext();
                albumArt = null;
                dispatchStateChanged();
            } catch (RemoteException err) {
                Log.w(PlayerController.class.getSimpleName(), err);
            }
        }
    }

    public static void stop() {
        if (service != null) {
            try {
                service.stop();
                System.out.println(" Inside Player Controller");
                albumArt = null;
                dispatchStateChanged();
            } catch (RemoteException err) {
                Log.w(PlayerController.class.getSimpleName(), err);
            }
        }
    }

    public static void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    /**
     * Returns its argument, so a caller can store and use the art in one expression.
     */
    public static Bitmap setAlbumArt(Bitmap albumArt) {
        PlayerController.albumArt = albumArt;
        return albumArt;
    }

    public static void dispatchStateChanged() {
        // Callbacks run synchronously on the caller's thread, in hash order. A callback must not
        // add or remove a state listener during the loop, because the fail-fast HashSet iterator
        // would then throw ConcurrentModificationException.
        for (StateListener listener : stateListeners) {
            listener.onStateChanged();
        }
    }

    public static void dispatchError(String errorDetails) {
        // Same synchronous loop over errorListeners; errorDetails is passed through even when
        // null.
        for (ErrorListener listener : errorListeners) {
            listener.onError(errorDetails);
        }
    }

    public static void connect(Context context) {
        // Only the first call binds; later calls return at once even with another context.
        // BIND_AUTO_CREATE creates the service if needed, and binding is asynchronous, so service
        // stays null until onServiceConnected.
        if (appContext == null) {
            PlayerController.appContext = context;
            Intent serviceIntent = new Intent(context, PlayerService.class);
            context.bindService(serviceIntent, new ServiceConnector(), Context.BIND_AUTO_CREATE);
        }
    }

    public static class ServiceConnector implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            System.out.println("--------------On Service Connected----------------");
            // Listeners, and a screen that waits for the service, are told by a REFRESH once the
            // binder exists, so they can read real state.
            PlayerController.service = IPlayerService.Stub.asInterface(binder);
            // setPackage limits delivery to receivers in this app.
            appContext.sendBroadcast(new Intent(PlayerService.ACTION_REFRESH).setPackage(appContext.getPackageName()));
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Calls then fall back to defaults or skip their work until a reconnect sets the field
            // again.
            PlayerController.service = null;
        }
    }

    public static class Listener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are compared as literal strings, and any other action is ignored. On
            // refresh, clearing the art makes the next getAlbumArt reload it, and then state
            // listeners are notified.
            if (intent.getAction().equals("exampledev.jockey.player.REFRESH")) {
                setAlbumArt(null);

                PlayerController.notifyStateChanged();
            } else if (intent.getAction().equals("exampledev.jockey.player.ERROR")) {
                // The message is read from the intent extras under the error key and handed to
                // each ErrorListener.
                PlayerController.notifyError(intent.getExtras().getString("exampledev.jockey.player.ERROR:MSG"));
            }
        }
    }

    public static void notifyStateChanged() {
        dispatchStateChanged();
    }

    public static void notifyError(String errorDetails) {
        dispatchError(errorDetails);
    }

    public interface StateListener {
        void onStateChanged();
    }

    public interface ErrorListener {
        void onError(String errorDetails);
    }
}

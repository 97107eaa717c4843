package com;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.zenverix.mp3merger.mp3cutter.mp3musiceditor.Song;

import java.util.List;

/**
 * The calls of the player service. The service runs in the app's process, so its binder is the
 * service's own Stub and asInterface hands that object back.
 */
public interface IPlayerService {
    void setQueue(List<Song> queue, int position) throws RemoteException;

    List<Song> getQueue() throws RemoteException;

    Song getCurrentSong() throws RemoteException;

    void play() throws RemoteException;

    void pause() throws RemoteException;

    void stop() throws RemoteException;

    void skipNext() throws RemoteException;

    void skipPrevious() throws RemoteException;

    void seekTo(int position) throws RemoteException;

    boolean isPlaying() throws RemoteException;

    int getPosition() throws RemoteException;

    int getDuration() throws RemoteException;

    int getSessionId() throws RemoteException;

    void setPlaybackMode(boolean shuffle, int repeat) throws RemoteException;

    abstract class Stub extends Binder implements IPlayerService {
        public static IPlayerService asInterface(IBinder binder) {
            return binder instanceof IPlayerService ? (IPlayerService) binder : null;
        }
    }
}

/*
 * Shows the audio files in Mp3Studio/My Creation/MixedSong under external storage that MediaStore
 * has rows for, and offers actions on each. onCreateView wires the views, a MediaPlayer and an
 * options dialog, then loadSongFiles lists the folder into songPaths and starts LoadSongsTask. The
 * task queries MediaStore per path off the main thread, fills songs, and on completion either
 * hands songs to a SongListAdapter or shows the no-song text. Tapping a row rebinds the shared
 * dialog's actions to that song: open in another app, assign to a contact, set as default
 * ringtone, delete or share.
 */
package com;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.zenverix.mp3merger.mp3cutter.mp3musiceditor.ChooseContactActivity;
import com.zenverix.mp3merger.mp3cutter.mp3musiceditor.MyApplication;
import com.zenverix.mp3merger.mp3cutter.mp3musiceditor.R;
import com.zenverix.mp3merger.mp3cutter.mp3musiceditor.Song;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class TrimmedSongsFragment extends Fragment implements AdapterView.OnItemClickListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
        public TextView NoSongfoundTextView;
        public TextView ContactAssignTextView;
        public TextView DeleteTextView;
        /**
         * One dialog, built once in initOptionsDialog and reused for every tapped row; the action
         * text views are looked up inside it.
         */
        public Dialog EditOptionDialog;
        /**
         * Created in initPlayer and released and set to null in onDestroyView, or when the dialog
         * is dismissed during playback, so it may be null afterwards.
         */
        public MediaPlayer Openplayer;
        public TextView PlaySongTextView;
        public ListView songslistView;
        public SongListAdapter songsListAdapter;
        public View rootView;

        public TextView MakeDefaultTextView;

        public TextView ShareTextView;
        public TextView title;


    /**
     * Set only when the folder exists, so a missing folder leaves any earlier listing in place.
     */
    public File[] songFiles;

    /**
     * Absolute paths that LoadSongsTask looks up in MediaStore; rebuilt empty by each
     * loadSongFiles call.
     */
    public ArrayList<String> songPaths;

    /**
     * Filled by LoadSongsTask in the background, passed to the adapter, and shrunk by
     * deleteSongByPath using the tapped list position as its index.
     */
    public ArrayList<Song> songs;

    public void rescanMedia() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            MediaScannerConnection.scanFile(getActivity(), new String[]{Environment.getExternalStorageDirectory().toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    Log.e("ExternalStorage", "Scanned " + path + ":");
                    Log.e("ExternalStorage", "-> uri=" + uri);
                }
            });
        } else {
            getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }
        MediaUtils.refresh(getActivity());
    }

    /**
     * Passes the song URI as the string extra "songuri" to ChooseContactActivity; any exception,
     * such as from a null activity or URI, is logged instead of thrown.
     */
    public final void openContactChooser(Uri songUri) {
        try {
            Intent contactChooserIntent = new Intent(getActivity(), ChooseContactActivity.class);
            contactChooserIntent.putExtra("songuri", songUri.toString());
            getActivity().startActivity(contactChooserIntent);
        } catch (Exception e) {
            Log.e(MyApplication.TAG, "EXception : " + e.getMessage());
        }
    }

    /**
     * Both lists are reset before the folder is read, so a reload never appends to old results.
     */
    public final void loadSongFiles() {
        this.songPaths = new ArrayList<>();
        this.songs = new ArrayList<>();
        String rootPath = Environment.getExternalStorageDirectory().getPath();
        // Adding the slash makes the join correct, e.g. "/storage/emulated/0" becomes
        // "/storage/emulated/0/Mp3Studio/My Creation/MixedSong".
        if (!rootPath.endsWith("/")) {
            rootPath = rootPath + "/";
        }
        File folder = new File(rootPath + "Mp3Studio/My Creation/MixedSong");
        if (folder.isDirectory()) {
            this.songFiles = folder.listFiles();
            // Every folder entry, subfolders included, is added; an entry with no MediaStore row
            // yields no Song later.
            for (File file : this.songFiles) {
                String path = file.getAbsolutePath();
                System.out.println(" Path :" + path);
                this.songPaths.add(path);
            }
        }
        // Runs even when the folder is missing, so the task then finds nothing and the no-song
        // text is shown.
        startLoading();
    }

    /**
     * On API 23 and higher, builds a SubtitleController through reflection and installs it as the
     * player's subtitle anchor. Every failure is caught, so a plain MediaPlayer is returned
     * instead of an exception.
     */
    public final MediaPlayer createMediaPlayer() {
        MediaPlayer mp = new MediaPlayer();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Field mHndField = null;
            try {
                Class<?> mediaTimeProviderClass = Class.forName("android.media.MediaTimeProvider");
                Class<?> subtitleControllerClass = Class.forName("android.media.SubtitleController");
                Class<?> anchorClass = Class.forName("android.media.SubtitleController$Anchor");
                // The constructor takes a Context, a MediaTimeProvider and a Listener; the last
                // two are passed as null.
                Object subtitleController = subtitleControllerClass.getConstructor(Context.class, mediaTimeProviderClass, Class.forName("android.media.SubtitleController$Listener")).newInstance(getActivity(), null, null);
                mHndField = subtitleControllerClass.getDeclaredField("mHandler");
                mHndField.setAccessible(true);
                // new Handler() binds to the calling thread's Looper, so this must run on a thread
                // that has one; here that is the main thread, through onCreateView.
                mHndField.set(subtitleController, new Handler());
                mHndField.setAccessible(false);
                mp.getClass().getMethod("setSubtitleAnchor", subtitleControllerClass, anchorClass).invoke(mp, subtitleController, null);
            } catch (IllegalAccessException e) {
                mHndField.setAccessible(false);
            } catch (Exception e2) {
            } catch (Throwable th2) {
                mHndField.setAccessible(false);
            }
        }
        return mp;
    }

    /**
     * Both views must be found before initListeners, showSongList or LoadSongsTask.onPostExecute
     * touch them.
     */
    public final void initViews() {
        getActivity().getSharedPreferences("userPref", Context.MODE_PRIVATE);
        this.NoSongfoundTextView = (TextView) this.rootView.findViewById(R.id.NosongfoundTextView);
        this.songslistView = (ListView) this.rootView.findViewById(R.id.TrimmedsongListview);
    }

    /**
     * The partial wake lock needs the WAKE_LOCK permission.
     * All three callbacks go to this fragment.
     */
    public void initPlayer() {
        this.Openplayer = createMediaPlayer();
        this.Openplayer.setWakeMode(getActivity(), PowerManager.PARTIAL_WAKE_LOCK);
        this.Openplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.Openplayer.setOnPreparedListener(this);
        this.Openplayer.setOnCompletionListener(this);
        this.Openplayer.setOnErrorListener(this);
    }

    public void openSongFile(Song song) {
        Uri contentUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", new File(song.getPath()));
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(contentUri, "audio/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * Built once here; onItemClick replaces the click listeners on each tap rather than building a
     * new dialog.
     */
    public final void initOptionsDialog() {
        this.EditOptionDialog = new Dialog(getActivity(), R.style.WideDialog);
        this.EditOptionDialog.setContentView(R.layout.edit_dialog_layout);
        this.title = (TextView) this.EditOptionDialog.findViewById(R.id.chooseActiontitle);
        this.ContactAssignTextView = (TextView) this.EditOptionDialog.findViewById(R.id.ContactAssignToneTextView);
        this.ShareTextView = (TextView) this.EditOptionDialog.findViewById(R.id.ShareTextView);
        this.DeleteTextView = (TextView) this.EditOptionDialog.findViewById(R.id.DeleteToneTextView);
        this.MakeDefaultTextView = (TextView) this.EditOptionDialog.findViewById(R.id.MakeDefaultTextView);
        this.PlaySongTextView = (TextView) this.EditOptionDialog.findViewById(R.id.PlaySongTextView);
        // FontHelper receives a font file name per view: SemiBold for the title and Regular for
        // the five actions.
        FontHelper.applyFont(this.title, "Raleway-SemiBold.ttf");
        FontHelper.applyFont(this.ContactAssignTextView, "Raleway-Regular.ttf");
        FontHelper.applyFont(this.ShareTextView, "Raleway-Regular.ttf");
        FontHelper.applyFont(this.DeleteTextView, "Raleway-Regular.ttf");
        FontHelper.applyFont(this.MakeDefaultTextView, "Raleway-Regular.ttf");
        FontHelper.applyFont(this.PlaySongTextView, "Raleway-Regular.ttf");
    }

    /**
     * The flag map is sized from this.songs, not from
     * songslist, and every flag starts false.
     */
    public final void showSongList(ArrayList<Song> songslist) {
        this.songslistView.setVisibility(View.VISIBLE);
        this.NoSongfoundTextView.setVisibility(View.GONE);
        HashMap<Integer, Boolean> checkedSong = new HashMap<>();
        for (int i = 0; i < this.songs.size(); i++) {
            checkedSong.put(i, false);
        }
        // Each call replaces any earlier adapter with a new one over songslist.
        this.songsListAdapter = new SongListAdapter(getActivity(), R.layout.song_list_item, songslist, checkedSong);
        this.songslistView.setAdapter(this.songsListAdapter);
    }

    public final void applyNoSongFont() {
        FontHelper.applyFont(this.NoSongfoundTextView, "Raleway-SemiBold.ttf");
    }

    public final void initListeners() {
        this.songslistView.setOnItemClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the container attaches
        // it.
        this.rootView = inflater.inflate(R.layout.activity_trimmed_mp3, container, false);
        // Views come first because every later step reads songslistView or the dialog views;
        // loadSongFiles goes last because it starts the task.
        initViews();
        initPlayer();
        applyNoSongFont();
        initListeners();
        initOptionsDialog();
        loadSongFiles();
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Setting the field to null lets the dismiss listener's null check skip an already
        // released player.
        if (this.Openplayer != null) {
            this.Openplayer.release();
            this.Openplayer = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    /**
     * Returning false makes MediaPlayer go on to call onCompletion after an error.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Song song = (Song) parent.getItemAtPosition(position);
        this.PlaySongTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrimmedSongsFragment.this.playSong(song);
                TrimmedSongsFragment.this.EditOptionDialog.dismiss();
            }
        });
        this.ContactAssignTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                File file = new File(song.getPath());
                Uri songUri = Uri.fromFile(file);
                TrimmedSongsFragment.this.openContactChooser(songUri);
            }
        });
        this.MakeDefaultTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                File file = new File(song.getPath());
                Uri songUri = Uri.fromFile(file);
                // The dialog closes whether or not the ringtone was set; the toast shows only when
                // it was.
                boolean set = TrimmedSongsFragment.this.setDefaultRingtoneUri(songUri);
                TrimmedSongsFragment.this.EditOptionDialog.dismiss();
                if (set) Toast.makeText(TrimmedSongsFragment.this.getActivity(), " Set as Default Ringtone", Toast.LENGTH_LONG).show();
            }
        });
        this.DeleteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrimmedSongsFragment.this.EditOptionDialog.dismiss();
                // position is the tapped list position, which deleteSongByPath uses as an index
                // into songs.
                TrimmedSongsFragment.this.deleteSong(song, position);
            }
        });
        this.ShareTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrimmedSongsFragment.this.EditOptionDialog.dismiss();
                TrimmedSongsFragment.this.shareSong(song);
            }
        });
        this.EditOptionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // The player is stopped and released only if it is playing; afterwards Openplayer
                // stays null until onCreateView runs initPlayer again.
                if (Openplayer != null && Openplayer.isPlaying()) {
                    Openplayer.stop();
                    Openplayer.release();
                    TrimmedSongsFragment.this.Openplayer = null;
                }
            }
        });
        EditOptionDialog.show();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts as soon as preparation finishes.
        mp.start();
    }

    /**
     * Type 1 is RingtoneManager.TYPE_RINGTONE. Writing it needs WRITE_SETTINGS permission on API
     * 23 and higher; without it the platform's screen to grant it opens, and false is returned.
     */
    public final boolean setDefaultRingtoneUri(Uri songUri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(getActivity())) {
            startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getActivity().getPackageName())));
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_RINGTONE, songUri);
        return true;
    }

    /**
     * The MediaStore row is matched by its _data path. The list entry is removed once the file is
     * gone, which deleting the row may already have done, so Position must index this.songs.
     */
    public final void deleteSongByPath(String songPath, int Position) {
        String[] projection = {"_id"};
        String[] selectionArgs = {songPath};
        Uri externalUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = getActivity().getContentResolver();
        Cursor c = contentResolver.query(externalUri, projection, "_data = ?", selectionArgs, null);
        // With no row for the path, nothing is deleted: the file and the list entry stay, and only
        // a console line is printed.
        if (c.moveToFirst()) {
            // Only the first matching row's id is deleted.
            contentResolver.delete(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getLong(c.getColumnIndexOrThrow("_id"))), null, null);
            rescanMedia();
            File song = new File(songPath);
            if (song.exists()) {
                song.delete();
            }
            // This check covers both a file that was just deleted and one that was already gone. A
            // Position past the end of songs throws IndexOutOfBoundsException.
            if (!song.exists()) {
                this.songs.remove(Position);
                this.songsListAdapter.updateSongs(this.songs);
                this.songsListAdapter.notifyDataSetChanged();
            }
        } else {
            System.out.println(" File Not Found In Media Store ");
        }
        // The cursor is closed on both branches.
        c.close();
    }

    public final void deleteSong(Song song, int position) {
        deleteSongByPath(song.getPath(), position);
    }

    /**
     * Each call creates and runs a new task, since an AsyncTask instance can execute only once.
     */
    public final void startLoading() {
        new LoadSongsTask().execute();
    }

    public void playSong(Song songDet) {
        openSongFile(songDet);
    }

    public final void shareSong(Song song) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("audio/*");
        // Uses the same FileProvider authority as openSongFile.
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", new File(song.getPath())));
        startActivity(Intent.createChooser(shareIntent, "Share Sound File"));
    }

    /**
     * Being an inner class, it reads songPaths and appends to songs on the worker thread;
     * onPostExecute then reads songs on the main thread.
     */
    public class LoadSongsTask extends AsyncTask<Void, Void, Void> {
        // Taken on the main thread, as the fragment may be detached while the task runs.
        final ContentResolver resolver = getActivity().getContentResolver();

        @Override
        public Void doInBackground(Void... params) {
            for (int i = 0; i < TrimmedSongsFragment.this.songPaths.size(); ) {
                // The path is bound as an argument so quotes in file names cannot break the query
                String query_condition = "_data == ?";
                Uri songUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                // Values are read by position, so each getString index must match this projection:
                // 0 id, 1 artist, 2 title, 3 data path, 5 duration, 6 artist id, 7 album id, 8
                // album.
                Cursor c = resolver.query(songUri, new String[]{"_id", "artist", "title", "_data", "_display_name", "duration", "artist_id", "album_id", "album", "artist"}, query_condition, new String[]{TrimmedSongsFragment.this.songPaths.get(i)}, null);
                // A path may match several rows or none, so songs can end up longer or shorter
                // than songPaths.
                while (c.moveToNext()) {
                    Song song = new Song();
                    String song_id = c.getString(0);
                    String song_artist = c.getString(1);
                    String song_name = c.getString(2);
                    String song_path = c.getString(3);
                    String song_duration = c.getString(5);
                    String artist_id = c.getString(6);
                    String album_id = c.getString(7);
                    String album_name = c.getString(8);
                    song.setArtist(song_artist);
                    song.setId(song_id);
                    song.setPath(song_path);
                    song.setTitle(song_name);
                    song.setDuration(song_duration);
                    // Every loaded song starts unselected.
                    song.setSelected(false);
                    song.setArtistId(artist_id);
                    song.setAlbum(album_name);
                    song.setAlbumId(album_id);
                    TrimmedSongsFragment.this.songs.add(song);
                }
                try {
                    c.close();
                    i++;
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // An empty result hides the list and shows the no-song text.
            if (TrimmedSongsFragment.this.songs.size() > 0) {
                TrimmedSongsFragment.this.songslistView.setVisibility(View.VISIBLE);
                TrimmedSongsFragment.this.NoSongfoundTextView.setVisibility(View.GONE);
                TrimmedSongsFragment.this.showSongList(TrimmedSongsFragment.this.songs);
                return;
            }
            TrimmedSongsFragment.this.songslistView.setVisibility(View.GONE);
            TrimmedSongsFragment.this.NoSongfoundTextView.setVisibility(View.VISIBLE);
        }
    }
}

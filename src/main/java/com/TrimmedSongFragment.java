/*
 * Lists the audio files in one external-storage folder and lets the user play, share, delete, set
 * as ringtone or assign each one to a contact. onCreateView binds the views and builds a
 * MediaPlayer and the action dialog. loadSongFiles then gathers the folder's paths and starts
 * LoadSongsTask, which looks each path up in the MediaStore off the main thread. When the task
 * ends, either the list or the empty text is shown. A tap rebinds the dialog's actions to that
 * song, and deleting shrinks songs and the adapter together so that positions keep matching.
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
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class TrimmedSongFragment extends Fragment implements AdapterView.OnItemClickListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,  MediaPlayer.OnErrorListener  {

    /**
     * Absolute paths of the folder's entries, in listFiles order. LoadSongsTask runs one
     * MediaStore query per entry, so an entry with no matching row adds no song.
     */
    public ArrayList<String> filePaths;
    /**
     * Raw folder listing; it stays null when the folder does not exist.
     */
    public File[] files;
    /**
     * Set up in onCreateView and released either in onDestroyView or when the action dialog closes
     * during playback. Both places set it to null, and the dismiss listener checks for null first.
     */
    public MediaPlayer mediaPlayer;
    public View rootView;

    public TextView dialogTitle;
    public TextView setDefaultText;
    public TextView deleteText;
    public TextView shareText;
    public TextView contactAssignText;
    public TextView emptyText;
    public Dialog editDialog;
    public TextView playText;
    public SongListAdapter songAdapter;
    /**
     * Rows behind the list. LoadSongsTask fills it, the adapter is built from it, and a song's
     * list position indexes it during deletion, so its order must match the adapter's.
     */
    public ArrayList<Song> songs;

    public ListView songListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_trimmed_mp3, container, false);
        // Order matters. bindViews finds emptyText and songListView, which the font and
        // click-listener steps then use. loadSongFiles comes last because the task it starts ends
        // by changing those views.
        bindViews();
        initMediaPlayer();
        applyEmptyTextFont();
        setListClickListener();
        createEditDialog();
        loadSongFiles();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null check covers the case where the dialog's dismiss listener has already released
        // the player.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Builds the dialog once per view; its text views keep whatever click listeners onItemClick
     * last set on them.
     */
    public final void createEditDialog() {
        editDialog = new Dialog(getActivity(), R.style.WideDialog);
        editDialog.setContentView(R.layout.edit_dialog_layout);
        dialogTitle = (TextView) editDialog.findViewById(R.id.chooseActiontitle);
        contactAssignText = (TextView) editDialog.findViewById(R.id.ContactAssignToneTextView);
        shareText = (TextView) editDialog.findViewById(R.id.ShareTextView);
        deleteText = (TextView) editDialog.findViewById(R.id.DeleteToneTextView);
        setDefaultText = (TextView) editDialog.findViewById(R.id.MakeDefaultTextView);
        playText = (TextView) editDialog.findViewById(R.id.PlaySongTextView);
        FontHelper.applyFont(dialogTitle, "Raleway-SemiBold.ttf");
        FontHelper.applyFont(contactAssignText, "Raleway-Regular.ttf");
        FontHelper.applyFont(shareText, "Raleway-Regular.ttf");
        FontHelper.applyFont(deleteText, "Raleway-Regular.ttf");
        FontHelper.applyFont(setDefaultText, "Raleway-Regular.ttf");
        FontHelper.applyFont(playText, "Raleway-Regular.ttf");
    }

    public final void applyEmptyTextFont() {
        FontHelper.applyFont(emptyText, "Raleway-SemiBold.ttf");
    }

    /**
     * The partial wake lock keeps the CPU running during playback. onPrepared starts playing as
     * soon as preparation finishes, so no separate start call is needed.
     */
    public void initMediaPlayer() {
        mediaPlayer = createMediaPlayer();
        mediaPlayer.setWakeMode(getActivity(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    /**
     * Every row starts unselected. The map is sized from the songs field rather than from
     * songList; the one call here passes songs, so keys 0 to n-1 line up with the n rows.
     */
    public final void populateSongList(ArrayList<Song> songList) {
        songListView.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        HashMap<Integer, Boolean> songPositions = new HashMap<Integer, Boolean>();
        for (int i = 0; i < songs.size(); i++) {
            songPositions.put(i, false);
        }
        songAdapter = new SongListAdapter(getActivity(), R.layout.song_list_item, songList,songPositions);
        songListView.setAdapter(songAdapter);

    }

    public final void setListClickListener() {
        songListView.setOnItemClickListener(this);
    }

    /**
     * songs starts empty here so that it is not null before loadSongFiles replaces it.
     */
    public final void bindViews() {
        getActivity().
                getSharedPreferences("userPref",
                Context.MODE_PRIVATE);
        emptyText = (TextView) rootView.findViewById(R.id.NosongfoundTextView);
        songListView = (ListView) rootView.findViewById(R.id.TrimmedsongListview);
        songs = new ArrayList<>();
    }

    /**
     * Example: if the storage path is /storage/emulated/0, a slash is added and the folder read is
     * /storage/emulated/0/Mp3Studio/My Creation/MergedSong. songs and filePaths are replaced, so
     * reloading does not duplicate rows.
     */
    public final void loadSongFiles() {
        filePaths = new ArrayList<String>();
        songs = new ArrayList<>();
        String sdLocation = Environment.getExternalStorageDirectory().getPath();
        if (!sdLocation.endsWith("/")) {
            sdLocation += "/";
        }
        File musicDir = new File(sdLocation + "Mp3Studio/My Creation/MergedSong");
        // If the folder is missing, nothing is listed, yet the task still runs and ends by showing
        // the empty text.
        if (musicDir.isDirectory()) {
            files = musicDir.listFiles();

            for (File file :files) {
                String path = file.getAbsolutePath();
                System.out.println(" Path :" + path);
                filePaths.add(path);
            }

        }
        startSongLoad();
    }


    public final void startSongLoad() {
        new LoadSongsTask().execute();
    }

    /**
     * Returns a plain MediaPlayer. On KitKat and later it first tries to attach a subtitle
     * controller through hidden platform classes; anything thrown in that attempt is caught, and
     * the player is returned without one.
     */
    public final MediaPlayer createMediaPlayer() {
        MediaPlayer player = new MediaPlayer();

        // Give the player a SubtitleController through reflection
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            Field handlerField = null;

            try {
                Class mediaTimeProviderClass = Class.forName("android.media.MediaTimeProvider");
                Class subtitleControllerClass = Class.forName("android.media.SubtitleController");
                Class subtitleControllerAnchorClass = Class.forName("android.media.SubtitleController$Anchor");
                Class subtitleControllerListenerClass = Class.forName("android.media.SubtitleController$Listener");

                // The controller is built with the activity context and null for both the time
                // provider and the listener.
                Constructor subtitleControllerConstructor = subtitleControllerClass.getConstructor(Context.class, mediaTimeProviderClass, subtitleControllerListenerClass);

                Object subtitleInstance = subtitleControllerConstructor.newInstance(getActivity(), null, null);

                // The private mHandler field is replaced with a Handler on the calling thread's
                // Looper, and the field is made inaccessible again afterwards.
                handlerField = subtitleControllerClass.getDeclaredField("mHandler");
                handlerField.setAccessible(true);
                handlerField.set(subtitleInstance, new Handler());
                handlerField.setAccessible(false);

                Method setSubtitleAnchorMethod = player.getClass().getMethod("setSubtitleAnchor", subtitleControllerClass, subtitleControllerAnchorClass);

                // The hidden setSubtitleAnchor is called with the new controller and a null
                // anchor.
                setSubtitleAnchorMethod.invoke(player, subtitleInstance, null);
            } catch (IllegalAccessException e) {
                handlerField.setAccessible(false);
            } catch (Exception e) {
            } catch (Throwable e) {
                handlerField.setAccessible(false);
            }
        }
        return player;
    }

    /**
     * Playback goes to an outside app; mediaPlayer is not used here.
     */
    public void playSong(Song selectedSong) {
        openSongExternally(selectedSong);
    }

    public void openSongExternally(Song selectedSong) {

        // getUriForFile needs a FileProvider declared with the authority of the package name plus
        // ".provider" whose paths cover this file; otherwise it throws IllegalArgumentException.
        Uri contentUri = FileProvider.getUriForFile(
                getActivity(),
                getActivity().getPackageName() + ".provider",
                new File(selectedSong.getPath()));

        Intent myIntent = new Intent();
        myIntent.setAction(android.content.Intent.ACTION_VIEW);
        myIntent.setDataAndType(contentUri, "audio/*");
        // Grants the receiving app read access to this content URI for this intent.
        myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(myIntent);
    }

    /**
     * The five dialog text views are shared, so each tap replaces their listeners. The handlers
     * capture the tapped song and its position, and that position later indexes songs during
     * deletion.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        final Song song = (Song) adapterView.getItemAtPosition(pos);
        final int position = pos;
        playText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playSong(song);
                editDialog.dismiss();
            }
        });
        contactAssignText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands over a file URI built from the song's path; the dialog stays open for this
                // action.
                assignToContact(Uri.fromFile(new File(song.getPath())));
            }
        });
        setDefaultText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // false means the settings screen was opened instead, so the toast appears only
                // after the ringtone was actually set.
                boolean set = setDefaultRingtone(Uri.fromFile(new File(song.getPath())));
                editDialog.dismiss();
                if (set) Toast.makeText(getActivity()," Set as Default Ringtone",Toast.LENGTH_LONG).show();
            }
        });
        deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editDialog.dismiss();
                deleteSong(song, position);
            }
        });
        shareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editDialog.dismiss();
                shareSong(song);
            }
        });
        editDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Stops and frees the player only if it is playing; afterwards mediaPlayer stays
                // null until onCreateView runs again.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        });
        editDialog.show();
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        player.start();
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // Returning false tells MediaPlayer that the error was not handled, so it then calls
        // onCompletion.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer player) {

    }

    public final boolean setDefaultRingtone(Uri selectedSongURI) {
        // This writes a system setting, so it needs permission to modify system settings. Without
        // it the platform's screen to grant it opens, and false is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(getActivity())) {
            startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getActivity().getPackageName())));
            return false;
        }
        // Points the system's default ringtone at the given file URI.
        RingtoneManager.setActualDefaultRingtoneUri(getActivity(),
                RingtoneManager.TYPE_RINGTONE, selectedSongURI);
        return true;
    }

    /**
     * Runs the MediaStore lookups on a background thread and updates the views in onPostExecute on
     * the main thread.
     */
    public class LoadSongsTask extends AsyncTask<Void, Void, Void> {
        // Taken on the main thread, as the fragment may be detached while the task runs.
        final ContentResolver resolver = getActivity().getContentResolver();

        /**
         * Matches each path exactly against the DATA column. A path with no row adds nothing, and
         * a path with several rows adds one Song per row.
         */
        @Override
        public Void doInBackground(Void... arg0) {

            for (int i = 0; i < filePaths.size(); ) {
                String selection = MediaStore.Audio.Media.DATA + " == ?";

                Cursor songCursor = resolver.query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[] {
                                MediaStore.Audio.Media._ID,
                                MediaStore.Audio.Media.ARTIST,
                                MediaStore.Audio.Media.TITLE,
                                MediaStore.Audio.Media.DATA,
                                MediaStore.Audio.Media.DISPLAY_NAME,
                                MediaStore.Audio.Media.DURATION,
                                MediaStore.Audio.Media.ARTIST_ID,
                                MediaStore.Audio.Media.ALBUM_ID,
                                MediaStore.Audio.Media.ALBUM,
                                MediaStore.Audio.Media.ARTIST,
                        },
                        selection,
                        new String[] { filePaths.get(i) }, null);

                while (songCursor.moveToNext()) {
                    Song s = new Song();
                    // Columns are read by their index in the projection above: 0 id, 1 artist, 2
                    // title, 3 path, 5 duration, 6 artist id, 7 album id, 8 album. DISPLAY_NAME at
                    // index 4 is not read.
                    String id = songCursor.getString(0);
                    String artist = songCursor.getString(1);
                    String title = songCursor.getString(2);
                    String absolutePathofFile = songCursor.getString(3);
                    String duration = songCursor.getString(5);
                    String artistId = songCursor.getString(6);
                    String albumId = songCursor.getString(7);
                    String albumName = songCursor.getString(8);
                    songCursor.getString(9);
                    s.setArtist(artist);
                    s.setId(id);
                    s.setPath(absolutePathofFile);
                    s.setTitle(title);
                    s.setDuration(duration);
                    s.setSelected(false);
                    s.setArtistId(artistId);
                    s.setAlbum(albumName);
                    s.setAlbumId(albumId);
                    // songs is filled on the worker thread. AsyncTask runs onPostExecute only
                    // after doInBackground returns, so the main thread then reads the finished
                    // list.
                    songs.add(s);

                }
                try {
                    songCursor.close();
                    i++;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // An empty result, such as from a missing folder or files the MediaStore has not
            // indexed, shows the empty text instead of the list.
            if (songs.size() > 0) {
                songListView.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
                populateSongList(songs);
            } else {
                songListView.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Asks the platform to rescan external storage. Below API 14 this is a media-mounted broadcast
     * for the storage root; otherwise the root path is scanned and the result logged.
     * MediaUtils.refresh is called after either branch.
     */
    public void refreshMediaStore() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            getActivity().sendBroadcast(new Intent(
                    Intent.ACTION_MEDIA_MOUNTED,
                    Uri.parse("file://"
                            + Environment.getExternalStorageDirectory())));
        } else {
            MediaScannerConnection.scanFile(
                    getActivity(),
                    new String[] { Environment.getExternalStorageDirectory()
                            .toString() }, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Log.e("ExternalStorage", "Scanned " + path + ":");
                            Log.e("ExternalStorage", "-> uri=" + uri);
                        }
                    });
        }
        MediaUtils.refresh(getActivity());
    }

    /**
     * The MediaStore row is removed first, then the file on disk, then the list entry. If no
     * MediaStore row matches the path, nothing is deleted. The list row is dropped once the file
     * is gone, which deleting the row may already have done.
     */
    public final void deleteSongFile(String filePath, int position) {
        {
            File file;
            String where = android.provider.MediaStore.Audio.Media.DATA + "=?";
            String[] whereVal = { filePath };
            String[] projection = { MediaStore.Audio.Media._ID };

            // Looks up the MediaStore row whose DATA equals the path, asking only for its _ID.
            Cursor c = getActivity().getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection, where, whereVal, null);

            ContentResolver contentResolver = getActivity().getContentResolver();
            // Only the first matching row is used. With no row, the file is left alone and only a
            // message is printed.
            if (c.moveToFirst()) {

                long id = c
                        .getLong(c
                                .getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media._ID));
                // The row's URI is EXTERNAL_CONTENT_URI with the row id appended as the last path
                // segment.
                Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                contentResolver.delete(uri, null, null);
                refreshMediaStore();
                file = new File(filePath);

                if (file.exists()) {
                    file.delete();
                }
                if (!file.exists()) {
                    // position must be the song's index in songs. Removing it shifts the rest
                    // down: deleting index 2 of 5 leaves 4 songs, and the former index 3 becomes
                    // 2. The adapter then gets the updated list and is told to redraw.
                    songs.remove(position);
                    songAdapter.updateSongs(songs);
                    songAdapter.notifyDataSetChanged();
                }

            } else {
                System.out.println(" File Not Found In Media Store ");
            }
            // The cursor is closed whether or not a row was found.
            c.close();
        }
    }

    public final void deleteSong(Song s, int position) {
        final String selectedFilePath = s.getPath();
        deleteSongFile(selectedFilePath, position);
    }

    /**
     * The URI is passed as a string extra named songuri. A failure to start the activity is logged
     * and not rethrown.
     */
    public final void assignToContact(Uri uri) {
        try {
            Intent i = new Intent(getActivity(), ChooseContactActivity.class);
            i.putExtra("songuri", uri.toString());
            getActivity().startActivity(i);
        } catch (Exception e) {
            Log.e(MyApplication.TAG, "EXception : " + e.getMessage());
        }
    }

    /**
     * Sends the file as a content URI in EXTRA_STREAM with an audio type and lets the user pick
     * the target app through a chooser.
     */
    public final void shareSong(Song song) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("audio/*");
        Uri contentUri = FileProvider.getUriForFile(
                getActivity(),
                getActivity().getPackageName() + ".provider",
                new File(song.getPath()));
        share.putExtra(Intent.EXTRA_STREAM,contentUri);
        startActivity(Intent.createChooser(share, "Share Sound File"));
    }
}

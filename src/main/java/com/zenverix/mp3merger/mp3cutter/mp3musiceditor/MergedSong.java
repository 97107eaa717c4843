/*
 * Lists the audio files saved in the "Mp3Studio/My Creation/MergedSong" folder of external storage
 * and offers actions on each. onCreate shows a loading dialog and sets up the toolbar, player and
 * action dialog. scanSongFiles then collects file paths and starts SongLoadTask, which looks each
 * path up in MediaStore off the main thread, fills songs, and on the main thread shows the list
 * and dismisses the dialog. Tapping a row opens the shared action dialog to assign the song to a
 * contact, play, share, make it the default ringtone or delete it. Loading, search, display and
 * deletion all work on the songs list.
 */
package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.BaseActivity;
import com.FontHelper;
import com.MediaUtils;
import com.SongListAdapter;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class MergedSong extends BaseActivity implements AdapterView.OnItemClickListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, SearchView.OnQueryTextListener {

    /**
     * These TextViews belong to the action dialog, except noSongText; setupActionDialog fills
     * them.
     */
    public TextView noSongText, actionTitleText, assignToneText,
            shareText, deleteToneText, makeDefaultText, playSongText;
    public Toolbar toolbar;
    public ListView songListView;
    public SongListAdapter songAdapter;
    public Dialog actionDialog;

    public MediaPlayer mediaPlayer;
    /**
     * songs holds every loaded entry; filteredSongs is refilled on each change of the search text.
     */
    public ArrayList<Song> songs, filteredSongs;
    public ArrayList<String> songPaths;
    public File[] songFiles;
    public String searchQuery;
    public Bitmap defaultArt;
    public SharedPreferences prefs;
    public SearchView searchView;
    public ProgressDialog loadingDialog;

    /**
     * These static helpers only forward to the given activity's fields and methods; SongLoadTask
     * and the dialog's click listeners reach the activity through them.
     */
    public static ArrayList<String> getSongPaths(MergedSong activity) {
        return activity.songPaths;
    }

    public static Bitmap getDefaultArt(MergedSong activity) {
        return activity.defaultArt;
    }

    public static void deleteSong(MergedSong activity, Song song, int position) {
        activity.removeSong(song, position);
    }

    public static void sendSong(MergedSong activity, Song song) {
        activity.shareSong(song);
    }

    public static ArrayList<Song> getSongs(MergedSong activity) {
        return activity.songs;
    }

    public static ListView getSongListView(MergedSong activity) {
        return activity.songListView;
    }

    public static TextView getNoSongText(MergedSong activity) {
        return activity.noSongText;
    }

    public static void showSongs(MergedSong activity, ArrayList<Song> songslist) {
        activity.displaySongs(songslist);
    }

    public static ProgressDialog getLoadingDialog(MergedSong activity) {
        return activity.loadingDialog;
    }

    public static void openContactChooser(MergedSong activity, Uri songUri) {
        activity.assignToContact(songUri);
    }

    public static Dialog getActionDialog(MergedSong activity) {
        return activity.actionDialog;
    }

    public static boolean setDefaultRingtone(MergedSong activity, Uri songUri) {
        return activity.setRingtone(songUri);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merged_song);


        // initViews must run first: the fonts, the item click listener and the loading task all
        // use the views and dialog it creates.
        initViews();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("Merged Song");
            setSupportActionBar(toolbar);
            if (this.getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
        }

        setupMediaPlayer();
        applyFonts();
        setItemClickListener();
        setupActionDialog();
        // Runs last so the list view, the action dialog and prefs exist before any results are
        // shown.
        scanSongFiles();

    }

    /**
     * Sets the system-wide default ringtone, which needs the WRITE_SETTINGS permission. Without it
     * the platform's screen to grant it opens instead, and false is returned.
     */
    public final boolean setRingtone(Uri songUri) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName())));
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, songUri);
        return true;
    }


    // remove the song from the media store and delete its file
    public final void deleteFromMediaStore(String songPath, int position) {


        // Looks up the MediaStore row whose DATA column equals the path exactly; only the first
        // matching row is used.
        String[] selectionArgs = {songPath};
        String[] columns = {MediaStore.Audio.Media._ID}; // columns you want to retrieve
        String selection = MediaStore.Audio.Media.DATA + " = ?"; // column name and value to filter by

        ContentResolver contentResolver = getContentResolver();
        Cursor cursor = contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                columns,
                selection,
                selectionArgs,
                null);

        if (cursor.moveToFirst()) {
            // file exists / file found

            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID); // get the column index

            long rowID = cursor.getLong(columnIndex);

            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, rowID);
            // The MediaStore row is deleted first, then the file, which deleting the row may
            // already have removed. The list entry is removed once the file is gone. It is found
            // by its path, as position indexes the list shown.
            contentResolver.delete(uri, null, null); // delete the row from the Media Store
            // The media scan covers the whole external storage root, not only this file.
            scanMedia();

            File fpath = new File(songPath);

            // The file is removed only if it still exists; the list is updated only when it is
            // gone afterwards, so a failed delete leaves the row shown.
            if (fpath.exists()) {
                fpath.delete(); // deletes the file
            }
            if (!fpath.exists()) {
                // Walks backwards so removing an entry never shifts an index still to be checked;
                // every entry with this path is removed, duplicates included.
                for (int i = songs.size() - 1; i >= 0; i--) {
                    if (songs.get(i).getPath().equals(songPath)) {
                        songs.remove(i);
                    }
                }

                // The adapter gets the full songs list, also while a search filter is shown.
                songAdapter.updateSongs(songs);
                songAdapter.notifyDataSetChanged();
            }
        } else {

            // With no MediaStore row, neither the file nor the list is touched.
            System.out.println(" File Not Found In Media Store ");
            // file does not exist / not found
        }
        cursor.close();

    }

    /**
     * For each collected path, queries MediaStore by exact path and appends one Song per row.
     * Paths unknown to MediaStore add nothing, and an exception skips only that path.
     */
    public class SongLoadTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        public void onPreExecute()
        {
        }

        @Override
        public Void doInBackground(Void... voids)
        {
            for (int i = 0; i < getSongPaths(MergedSong.this).size(); i++)
            {
                Cursor cursor = null;
                try
                {
                    // The _data column holds the file path; == is SQLite's equality, so only an
                    // exact path matches.
                    String clause = "_data == ?";
                    String[] clauseArgs = new String[]{getSongPaths(MergedSong.this).get(i)};
                    String[] projection = new String[]{
                            MediaStore.Audio.Media._ID,
                            MediaStore.Audio.Media.ARTIST,
                            MediaStore.Audio.Media.TITLE,
                            MediaStore.Audio.Media.DATA,
                            MediaStore.Audio.Media.DISPLAY_NAME,
                            MediaStore.Audio.Media.DURATION,
                            MediaStore.Audio.Media.ARTIST_ID,
                            MediaStore.Audio.Media.ALBUM_ID,
                            MediaStore.Audio.Media.ALBUM,
                            MediaStore.Audio.Media.ARTIST
                    };
                    cursor = getContentResolver().query(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            projection,
                            clause,
                            clauseArgs,
                            null);

                    while (cursor.moveToNext())
                    {
                        Song song = new Song();

                        // Columns are read by their place in the projection: 0 id, 1 artist, 2
                        // title, 3 path, 5 duration, 6 artist id, 7 album id, 8 album.
                        String id = cursor.getString(0);
                        String artist = cursor.getString(1);
                        String title = cursor.getString(2);
                        String path = cursor.getString(3);
                        String duration = cursor.getString(5);
                        String artistId = cursor.getString(6);
                        String albumId = cursor.getString(7);
                        String album = cursor.getString(8);

                        song.setArtist(artist);
                        song.setId(id);
                        song.setPath(path);
                        song.setTitle(title);
                        song.setDuration(duration);
                        song.setSelected(false);
                        song.setArtistId(artistId);
                        song.setAlbum(album);
                        song.setAlbumId(albumId);

                        // Embedded cover bytes are kept on the song and also decoded and scaled to
                        // a 150 by 150 thumbnail; songs without one get the activity's default
                        // art.
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        mmr.setDataSource(song.getPath());
                        byte[] data = mmr.getEmbeddedPicture();
                        mmr.release();

                        Bitmap albumArt;
                        if (data != null)
                        {
                            song.setEmbeddedArt(data);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                            albumArt = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
                        } else
                            albumArt = getDefaultArt(MergedSong.this);

                        song.setAlbumArt(albumArt);

                        // Appends to the shared songs list from the background thread;
                        // onPostExecute reads it later on the main thread.
                        getSongs(MergedSong.this).add(song);
                    }
                    cursor.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    if (cursor != null) cursor.close();
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void s)
        {
            super.onPostExecute(s);
            // Runs on the main thread after every path is done: shows the list or the empty text,
            // then dismisses the loading dialog opened in initViews.
            if (getSongs(MergedSong.this).size() > 0)
            {
                getSongListView(MergedSong.this).setVisibility(ListView.VISIBLE);
                getNoSongText(MergedSong.this).setVisibility(View.GONE);

                showSongs(MergedSong.this, getSongs(MergedSong.this));
            } else
            {
                getSongListView(MergedSong.this).setVisibility(ListView.GONE);
                getNoSongText(MergedSong.this).setVisibility(View.VISIBLE);
            }
            getLoadingDialog(MergedSong.this).dismiss();
        }
    }

    public final void removeSong(Song song, int position) {

        // The position is passed on, but deleteFromMediaStore finds the list entry by path.
        deleteFromMediaStore(song.getPath(), position);


    }

    public final void loadSongs() {

        // A new task is made on each call, since an AsyncTask instance can run only once.
        new SongLoadTask().execute();

    }

    public final void shareSong(Song song) {

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("audio/*");
        File file = new File(song.getPath());
        // A content URI from the FileProvider with authority package name plus ".provider" lets
        // the receiving app read the file; getUriForFile throws if the path is outside the paths
        // that provider shares.
        Uri fileUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        startActivity(Intent.createChooser(shareIntent, "Share Sound File"));
    }

    public void scanMedia() {


        // From API 16 the external storage root is handed to the media scanner, whose results are
        // only logged; older versions broadcast ACTION_MEDIA_MOUNTED for the root instead.
        // MediaUtils is refreshed right after, without waiting for the scan to finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {


            MediaScannerConnection.scanFile(this, new String[]{Environment.getExternalStorageDirectory().toString()}, null,

                    new MediaScannerConnection.OnScanCompletedListener() {

                        @Override

                        public void onScanCompleted(String path, Uri uri) {

                            Log.e("ExternalStorage", "Scanned " + path + ":");

                            Log.e("ExternalStorage", "-> uri=" + uri);

                        }
                    });
        } else {

            sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,

                    Uri.parse("file://" + Environment.getExternalStorageDirectory())));

        }
        MediaUtils.refresh(this);
    }


    public final void assignToContact(Uri songUri) {

        try {
            Intent intent = new Intent(this, ChooseContactActivity.class);
            // The contact chooser gets the URI as a string in the "songuri" extra, and finish
            // closes this screen so back does not return to it.
            intent.putExtra("songuri", songUri.toString());
            startActivity(intent);
            finish();

        } catch (Exception ex) {
            Log.e(MyApplication.TAG, "EXception : " + ex.getMessage());
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // False leaves submit to SearchView's default handling; filtering happens as the text
        // changes.
        return false;
    }

    public final void scanSongFiles() {

        // Both lists are made anew, so a later call starts from empty.
        songPaths = new ArrayList<String>();
        songs = new ArrayList<Song>();

        String dir_name = Environment.getExternalStorageDirectory().getPath();

        // Example: "/storage/emulated/0" becomes "/storage/emulated/0/", giving
        // "/storage/emulated/0/Mp3Studio/My Creation/MergedSong".
        if (!dir_name.endsWith("/")) {
            dir_name = dir_name + "/";
        }

        File storageDir = new File(dir_name + "Mp3Studio/My Creation/MergedSong");


        if (storageDir.isDirectory()) {

            songFiles = storageDir.listFiles();
            // Every entry, subfolders included, becomes a path; entries with no MediaStore row add
            // no song later.
            for (File file : songFiles) {

                songPaths.add(file.getAbsolutePath());

            }
        }
        // Called even when the folder is missing, so the task still shows the empty text and
        // dismisses the loading dialog.
        loadSongs();
    }

    public final MediaPlayer createMediaPlayer() {
        MediaPlayer mpSubs = new MediaPlayer();
        // From API 19, builds the platform's hidden SubtitleController by reflection, sets its
        // mHandler to a Handler on the calling thread's looper, and attaches it with
        // setSubtitleAnchor. A failure ends this setup, and the player is returned either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Field field = null;
            try {
                Class<?> mediaTimeProviderClass = Class.forName("android.media.MediaTimeProvider");
                Class<?> subtitleControllerClass = Class.forName("android.media.SubtitleController");
                Class<?> anchorClass = Class.forName("android.media.SubtitleController$Anchor");
                Class<?> listenerClass = Class.forName("android.media.SubtitleController$Listener");
                Constructor constructor = subtitleControllerClass.getConstructor(new Class[]{Context.class, mediaTimeProviderClass, listenerClass});
                Object subtitleInstance = constructor.newInstance(this, null, null);
                field = subtitleControllerClass.getDeclaredField("mHandler");
                field.setAccessible(true);
                field.set(subtitleInstance, new Handler());
                field.setAccessible(false);
                Method method = mpSubs.getClass().getMethod("setSubtitleAnchor", new Class[]{subtitleControllerClass, anchorClass});
                method.invoke(mpSubs, new Object[]{subtitleInstance, null});
            } catch (IllegalAccessException e) {
                field.setAccessible(false);
            } catch (Exception e) {

            } catch (Throwable e) {
                field.setAccessible(false);
            }
        }
        return mpSubs;
    }

    public final void initViews() {

        // Indeterminate and not cancelable, this dialog stays up until SongLoadTask's
        // onPostExecute dismisses it.
        loadingDialog=ProgressDialog.show(this,"","",true,false,null);
        // prefs is read in displaySongs for the "lastSongplayed" file name.
        prefs=getSharedPreferences("userPref", Context.MODE_PRIVATE);
        noSongText = (TextView) findViewById(R.id.NosongfoundTextView);
        songListView = (ListView) findViewById(R.id.MergedsongListview);

        filteredSongs = new ArrayList<Song>();


    }

    public void setupMediaPlayer() {
        mediaPlayer = createMediaPlayer();
        // A partial wake lock keeps the CPU running during playback; this activity receives the
        // prepared, completion and error callbacks.
        mediaPlayer.setWakeMode(getApplicationContext(),
                PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    public void playSong(Song song) {
        // Reset returns the player to idle, so a new data source can be set whatever state it was
        // in. onStop may have released the player, so a new one is made then.
        if (mediaPlayer == null) setupMediaPlayer();
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(song.getPath());
        } catch (Exception e) {

            Log.e("MUSIC SERVICE", "Error setting data source", e);
            return;
        }

        // Preparation runs in the background and onPrepared starts playback when it is done; a
        // failed setDataSource returns before this, leaving the player idle.
        mediaPlayer.prepareAsync();
    }

    public final void setupActionDialog() {

        // Built once and reused for every row; onItemClick replaces its click listeners on each
        // tap.
        actionDialog = new Dialog(this,R.style.WideDialog);

        actionDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        actionDialog.setContentView(R.layout.edit_dialog_layout);

        actionTitleText = (TextView) actionDialog.findViewById(R.id.chooseActiontitle);
        assignToneText = (TextView) actionDialog.findViewById(R.id.ContactAssignToneTextView);
        shareText = (TextView) actionDialog.findViewById(R.id.ShareTextView);
        deleteToneText = (TextView) actionDialog.findViewById(R.id.DeleteToneTextView);
        makeDefaultText = (TextView) actionDialog.findViewById(R.id.MakeDefaultTextView);
        playSongText = (TextView) actionDialog.findViewById(R.id.PlaySongTextView);

        FontHelper.applyFont(actionTitleText, "Raleway-SemiBold.ttf");
        FontHelper.applyFont(assignToneText, "Raleway-Regular.ttf");
        FontHelper.applyFont(shareText, "Raleway-Regular.ttf");
        FontHelper.applyFont(deleteToneText, "Raleway-Regular.ttf");
        FontHelper.applyFont(makeDefaultText, "Raleway-Regular.ttf");
    }

    // search music
    @Override
    public boolean onQueryTextChange(String newText) {

        filteredSongs.clear();
        // All whitespace is removed, then the query is matched as a case-insensitive prefix of
        // each file name: "Sun" matches "sunrise.mp3" but not "a_sun.mp3".
        searchQuery = newText.trim().replaceAll("\\s", "");
        if (songs.size() > 0 && searchQuery.length() > 0) {
            for (Song song : songs) {
                if (song.getFileName().toLowerCase().startsWith(searchQuery.toLowerCase())) {
                    filteredSongs.add(song);
                }
            }
            // No match hides the list and shows the empty text without changing the adapter.
            if (filteredSongs.size() > 0) {
                displaySongs(this.filteredSongs);
            } else {
                songListView.setVisibility(ListView.GONE);
                noSongText.setVisibility(View.VISIBLE);
            }


        } else {
            // An empty query, or no songs, shows the full list again.
            filteredSongs.clear();
            displaySongs(this.songs);
        }
        return true;
    }

    public final void displaySongs(ArrayList<Song> songslist) {
        songListView.setVisibility(ListView.VISIBLE);
        noSongText.setVisibility(View.GONE);

        // The stored last-played file name defaults to the first loaded song's name, or "" when
        // nothing is loaded.
        String lastSongFile=prefs.getString("lastSongplayed",songs.isEmpty() ? "" : songs.get(0).getFileName());
        HashMap<Integer, Boolean> map = new HashMap<Integer, Boolean>();

        // Marks are keyed by index into the list being shown.
        for (int i = 0; i < songslist.size(); i++) {
            Boolean selected=false;
            // Every row whose file name equals it is marked and the others get false: for "b.mp3"
            // in [a.mp3, b.mp3] the map is {0=false, 1=true}.
            if (lastSongFile.contentEquals(songslist.get(i).getFileName()))
                selected = true;
            else
                selected = false;
            map.put(i,selected);
        }
        // A new adapter is built on each call, so songAdapter refers to the list last shown.
        songAdapter = new SongListAdapter(this, R.layout.song_list_item, songslist,
                map);
        songListView.setAdapter(songAdapter);

    }

    public final void applyFonts() {

        FontHelper.applyFont(this.noSongText, "Raleway-SemiBold.ttf");

    }

    public final void setItemClickListener() {

        songListView.setOnItemClickListener(this);
    }


    @Override
    public void onStop() {

        super.onStop();

        // Only a playing player is stopped and released here; a paused or idle one is kept until
        // onDestroy, and playSong makes a new one if this one was released.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases whatever player onStop left, playing or not.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


    @Override

    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_song_list, menu);

        MenuItem item = menu.findItem(R.id.search);
        searchView = (SearchView) item.getActionView();
        // Query text changes are delivered to onQueryTextChange above.
        searchView.setOnQueryTextListener(this);
        // The search view starts collapsed to its icon.
        searchView.setIconified(true);
        return true;
    }


    @Override
    public void onBackPressed() {
        // The base call closes the activity first; a playing player is then stopped and released.
        super.onBackPressed();
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                // CLEAR_TOP finishes the activities above a StartActivity already in the task
                // instead of stacking a new one on top.
                startActivity(new Intent(this, StartActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override

    public void onItemClick(final AdapterView<?> adapterView, View view,
                            final int position, long id) {

        // The song comes from the adapter, so the position maps to the list shown, filtered or
        // not. Each tap replaces the dialog's listeners so they act on this song.
        final Song song = (Song) adapterView.getItemAtPosition(position);

        assignToneText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                Uri songUri = Uri.fromFile(new File(song.getPath()));

                assignToContact(songUri);

            }

        });

        playSongText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                playSong(song);
                getActionDialog(MergedSong.this).dismiss();

            }
        });

        shareText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                getActionDialog(MergedSong.this).dismiss();
                shareSong(song);

            }
        });

        makeDefaultText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Uri songUri = Uri.fromFile(new File(song.getPath()));
                // The toast shows only when the ringtone was set; otherwise setRingtone has opened
                // the settings screen to grant the permission.
                boolean set = setDefaultRingtone(MergedSong.this, songUri);
                getActionDialog(MergedSong.this).dismiss();

                if (set) Toast.makeText(MergedSong.this, " Set as Default Ringtone",
                        Toast.LENGTH_LONG).show();


            }
        });

        deleteToneText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                getActionDialog(MergedSong.this).dismiss();

                removeSong(song, position);

            }

        });


        actionDialog.show();

    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        // Called once prepareAsync finishes; starts playback right away.
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

    }

    @Override
    public boolean onError (MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer call onCompletion next, which does nothing.
        return false;
    }




}

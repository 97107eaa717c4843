/*
 * Fragment that lists audio files saved in a fixed folder on external storage and offers actions
 * on each through a dialog. onCreateView wires the views, a MediaPlayer and the dialog, then
 * collects the folder's file paths. LoadSongsTask looks each path up in the MediaStore on a
 * background thread and builds Song entries, which onPostExecute hands to the list adapter.
 * Tapping an item rebinds the dialog's buttons to that song: play or share through a FileProvider
 * URI, assign it to a contact, set it as default ringtone, or delete it from the MediaStore and
 * disk. songs is shared state: the task fills it, and deletion removes from it by the clicked
 * position.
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
import android.view.Window;
import android.view.WindowManager;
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
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class TrimmedSongsFragment2 extends Fragment implements AdapterView.OnItemClickListener,MediaPlayer.OnPreparedListener,MediaPlayer.OnCompletionListener,MediaPlayer.OnErrorListener
{
    /**
     * Absolute paths of the folder's entries, in listFiles order. LoadSongsTask uses them as keys
     * for its MediaStore queries.
     */
    public ArrayList<String> songPaths;
    /**
     * Songs matched in the MediaStore, in path order. The adapter shows this list, and
     * deleteSongFile removes from it by list position.
     */
    public ArrayList<Song> songs;
    public File [] songFiles;
    public ListView songListView;
    public TextView noSongText;
    public SongListAdapter songAdapter;
    public MediaPlayer mediaPlayer;
    public View rootView;
    public Dialog optionsDialog;
    /**
     * Views of the shared options dialog, found once in initDialog. Their click listeners are
     * replaced on every item tap.
     */
    public TextView dialogTitleText,assignToneText,shareText,deleteToneText,makeDefaultText,playSongText;

    public void scanExternalStorage() {
        // API 14 and later ask the media scanner to scan the storage root, logging each result.
        // Older releases broadcast ACTION_MEDIA_MOUNTED for the root instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            MediaScannerConnection.scanFile(this.getActivity(), new String[]{Environment.getExternalStorageDirectory().toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    Log.e("ExternalStorage", "Scanned " + path + ":");
                    Log.e("ExternalStorage", "-> uri=" + uri);
                }
            });
        } else {
            getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }
        MediaUtils.refresh(this.getActivity());
    }
    public final void openContactChooser(final Uri uri) {

        try {

            Intent intent = new Intent(getActivity(), ChooseContactActivity.class);
            // The contact chooser receives the song URI as a string extra named songuri. Any
            // failure to start it is only logged.
            intent.putExtra("songuri", uri.toString());
            getActivity().startActivity(intent);
        } catch (Exception e) {
            Log.e(MyApplication.TAG, "EXception : " + e.getMessage());
        }

    }


    public final void loadTrimmedSongs() {

        // Both lists are recreated, so every call starts empty. If the folder does not exist,
        // songPaths stays empty and the task ends up showing the no-song text.
        songPaths = new ArrayList<String>();
        songs = new ArrayList<Song>();
        // A trailing slash is added when missing so the folder joins correctly, for example
        // /storage/emulated/0 becomes /storage/emulated/0/Mp3Studio/My Creation/TrimmedSong/.
        String rootSD = Environment.getExternalStorageDirectory().getPath();
        if (!rootSD.endsWith("/")) {
            rootSD = rootSD + "/";
        }
        File folder = new File(rootSD + "Mp3Studio/My Creation/TrimmedSong/");
        if (folder.isDirectory()) {
            songFiles = folder.listFiles();
            for (File file : songFiles) {
                String abs_path = file.getAbsolutePath();
                System.out.println(" Path :"+abs_path);
                songPaths.add(abs_path);
            }
        }
        // The task runs even when the folder was absent, so the empty state is still shown.
        loadSongsFromMediaStore();
    }
    public final MediaPlayer createMediaPlayer(){
        MediaPlayer mediaPlayer = new MediaPlayer();
        // From KitKat on, a subtitle controller is built by reflection. Its private mHandler is
        // set to a Handler on the calling thread's looper, and it is attached through the hidden
        // setSubtitleAnchor method with a null anchor.
        if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ){
            // Attach a SubtitleController to the player through reflection
            Method setAnchor;
            Field mHandler = null;
            try {
                Class<?> SubtitleController = Class.forName("android.media.SubtitleController");
                Class<?> Anchor = Class.forName("android.media.SubtitleController$Anchor");
                Class<?> Listener = Class.forName("android.media.SubtitleController$Listener");
                Class<?> MediaTimeProvider = Class.forName("android.media.MediaTimeProvider");
                Object subtitleController = SubtitleController.getConstructor(Context.class,MediaTimeProvider,Listener).newInstance(getActivity(),null,null);
                mHandler = SubtitleController.getDeclaredField("mHandler");
                mHandler.setAccessible(true);
                mHandler.set(subtitleController,new Handler());
                mHandler.setAccessible(false);
                setAnchor = mediaPlayer.getClass().getMethod("setSubtitleAnchor", SubtitleController,Anchor);
                setAnchor.invoke(mediaPlayer, subtitleController, null);
            } catch( IllegalAccessException e ){
                // Make sure we don't leave the field accessible if there's an exception
                mHandler.setAccessible(false);
            } catch( Exception e ){
                // Reflection failed; the player is used without a subtitle anchor
            } catch( Throwable e ){
                // Make sure we don't leave the field accessible if there's an exception
                mHandler.setAccessible(false);
            }
        }
        return mediaPlayer;

    }
    public final void findViews() {
        getActivity().getSharedPreferences("userPref", Context.MODE_PRIVATE);
        noSongText = (TextView)rootView.findViewById(R.id.NosongfoundTextView);
        songListView = (ListView)rootView.findViewById(R.id.TrimmedsongListview);
    }
    public void initMediaPlayer(){
        mediaPlayer = createMediaPlayer();
        // A partial wake lock keeps the CPU running during playback, which needs the WAKE_LOCK
        // permission. Playing, completing and error events come back to this fragment.
        mediaPlayer.setWakeMode(getActivity(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }
    public void playSongFile(Song song) {
        // The file is exposed through the app's FileProvider (authority package name plus
        // .provider) with a read grant, so an outside player app can open it. This fragment's own
        // MediaPlayer is not used here.
        Uri uri = FileProvider.getUriForFile(getActivity(),getActivity().getPackageName()+".provider", new File(song.getPath()));
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "audio/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    public final void initDialog(){
        Window window;
        // One dialog is built per view and reused for every item. onItemClick only swaps its
        // listeners.
        optionsDialog = new Dialog(getActivity() , R.style.WideDialog);
        window = optionsDialog.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        optionsDialog.setContentView(R.layout.edit_dialog_layout);
        dialogTitleText = (TextView) optionsDialog.findViewById(R.id.chooseActiontitle);
        assignToneText = (TextView) optionsDialog.findViewById(R.id.ContactAssignToneTextView);
        shareText = (TextView) optionsDialog.findViewById(R.id.ShareTextView);
        deleteToneText = (TextView) optionsDialog.findViewById(R.id.DeleteToneTextView);
        makeDefaultText = (TextView) optionsDialog.findViewById(R.id.MakeDefaultTextView);
        playSongText = (TextView) optionsDialog.findViewById(R.id.PlaySongTextView);
        FontHelper.applyFont(dialogTitleText,"Raleway-SemiBold.ttf");
        FontHelper.applyFont(assignToneText,"Raleway-Regular.ttf");
        FontHelper.applyFont(shareText,"Raleway-Regular.ttf");
        FontHelper.applyFont(deleteToneText,"Raleway-Regular.ttf");
        FontHelper.applyFont(makeDefaultText,"Raleway-Regular.ttf");
        FontHelper.applyFont(playSongText,"Raleway-Regular.ttf");
    }
    public final void showSongList(ArrayList<Song> songs) {
        songListView.setVisibility(View.VISIBLE);
        noSongText.setVisibility(View.GONE);

        // Every row starts unchecked, keyed 0 to n-1 over this.songs. For example, three songs
        // give {0: false, 1: false, 2: false}.
        HashMap<Integer, Boolean> checkList = new HashMap<>();
        for (int count = 0; count < this.songs.size(); count++) {
            checkList.put(count, false);
        }
        songAdapter = new SongListAdapter(getActivity(), R.layout.song_list_item, songs, checkList);
        songListView.setAdapter(songAdapter);
    }
    public final void applyFonts(){
        FontHelper.applyFont(noSongText,"Raleway-SemiBold.ttf");

    }
    public final void setItemListener(){
        songListView.setOnItemClickListener(this);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // findViews has to come first because applyFonts, setItemListener and the task all use its
        // views. loadTrimmedSongs comes last because the task's onPostExecute touches the list and
        // the empty-state text.
        rootView = inflater.inflate(R.layout.activity_trimmed_mp3, container, false);
        findViews();
        initMediaPlayer();
        applyFonts();
        setItemListener();
        initDialog();
        loadTrimmedSongs();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The player is released together with the view. Setting it to null tells the dismiss
        // listener there is nothing left to stop.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
        // Each tap rebinds all the dialog buttons, so they act on this song and its position
        // rather than on an earlier one.
        final Song song = (Song)parent.getItemAtPosition(position);
        playSongText.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playSongItem(song);
                        optionsDialog.dismiss();
                    }
                }
        );
        assignToneText.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unlike the other actions, assigning to a contact leaves the dialog open.
                        openContactChooser(Uri.fromFile(new File(song.getPath())));
                    }
                }
        );
        makeDefaultText.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // false means the write-settings screen was opened instead of changing the
                        // ringtone, so no toast is shown.
                        boolean set = setDefaultRingtone(Uri.fromFile(new File(song.getPath())));
                        optionsDialog.dismiss();

                            if (set) Toast.makeText(getActivity()," Set as Default Ringtone", Toast.LENGTH_LONG).show();


                    }
                }
        );
        deleteToneText.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        optionsDialog.dismiss();
                        // position is the clicked row's index. It removes the same entry from
                        // songs once the file is gone.
                        deleteSong(song,position);
                    }
                }
        );
        shareText.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        optionsDialog.dismiss();
                        shareSong(song);
                    }
                }
        );
        optionsDialog.setOnDismissListener(
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Only a player that is playing is stopped and released on dismiss. A
                        // player that is not playing is kept.
                        if(mediaPlayer!=null){
                            if(mediaPlayer.isPlaying()){
                                mediaPlayer.stop();
                                mediaPlayer.release();
                                mediaPlayer=null;
                            }
                        }
                    }
                }
        );
        optionsDialog.show();
    }
    @Override
    public void onCompletion(MediaPlayer mp) {
    }
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false means the player goes on to call the completion listener after an error.
        return false;
    }
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts as soon as preparation finishes.
        mp.start();
    }

    public final boolean setDefaultRingtone(Uri uri) {
        int ringtoneMode= RingtoneManager.TYPE_RINGTONE;
        // Writes the system default ringtone, which requires permission to write system settings.
        // Without it the platform's screen to grant it opens, and false is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(getActivity())) {
            startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getActivity().getPackageName())));
            return false;
        }
        // The file URI is stored as the device's default ringtone for the ringtone type.
        RingtoneManager.setActualDefaultRingtoneUri(getActivity(), ringtoneMode, uri);
        return true;
    }
    public final void deleteSongFile(String path, int pos){

          String[] proj = {MediaStore.Audio.Media._ID};
        String[] args = new String[]{ path };
        Uri audiouri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver cr = getActivity().getContentResolver();
        // The MediaStore row is found by exact file path in DATA, and only the first match is
        // deleted. With no match, neither the file nor the list changes.
        Cursor cur = cr.query(audiouri, proj, MediaStore.Audio.Media.DATA+" = ?", args, null);
        if (cur.moveToFirst()) {
            cr.delete(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cur.getLong(cur.getColumnIndexOrThrow(MediaStore.Audio.Media._ID))), null, null);
            // A rescan follows removal of the row, before the file itself is deleted.
            scanExternalStorage();

                    File file=  new File(path);
                    // The file is removed if deleting the row left it, and the list entry once the
                    // file is gone. pos must index the same songs list the adapter shows.
                    if(file.exists()) {
                        file.delete();
                    }
                    if(!file.exists()) {
                        songs.remove(pos);
                        songAdapter.updateSongs(songs);
                        songAdapter.notifyDataSetChanged();
                    }

        }else {
            System.out.println(" File Not Found In Media Store ");
        }
        cur.close();
    }
    public final void deleteSong(Song song, int pos) {
        deleteSongFile(song.getPath(),pos);
    }
    public class LoadSongsTask extends AsyncTask<Void,Void,Void> {
        // Taken on the main thread, as the fragment may be detached while the task runs.
        final ContentResolver musicResolver = getActivity().getContentResolver();


        @Override
        public Void doInBackground(Void... params) {
            int i = 0;
            // Runs on a background thread and only appends to songs. The UI reads the list in
            // onPostExecute, after the loop has ended.
            while (i < songPaths.size()) {
                String id, artist, path, title, duration, albumId, albumName, artistId;
                String whereClause = MediaStore.Audio.Media.DATA + " == ?";
                String[] whereArgs = new String[]{songPaths.get(i)};
                Cursor cursor;
                // Ten columns are projected, with ARTIST twice, and the indexes below follow this
                // order: 0 _ID, 1 ARTIST, 2 TITLE, 3 DATA, 4 DISPLAY_NAME, 5 DURATION, 6
                // ARTIST_ID, 7 ALBUM_ID, 8 ALBUM, 9 ARTIST. A path can yield zero or more rows.
                cursor = musicResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST}, whereClause, whereArgs, null);
                cursor.getCount();

                while (cursor.moveToNext()) {
                    Song song = new Song();
                    id = cursor.getString(0);
                    artist = cursor.getString(1);
                    title = cursor.getString(2);
                    path = cursor.getString(3);
                    cursor.getString(4);
                    duration = cursor.getString(5);
                    artistId = cursor.getString(6);
                    albumId = cursor.getString(7);
                    albumName = cursor.getString(8);
                    cursor.getString(9);
                    song.setArtist(artist);
                    song.setId(id);
                    song.setPath(path);
                    song.setTitle(title);
                    song.setDuration(duration);
                    // Every loaded song starts unselected.
                    song.setSelected(false);
                    song.setArtistId(artistId);
                    // Column 8 is ALBUM.
                    song.setAlbum(albumName);
                    song.setAlbumId(albumId);
                    songs.add(song);
                }
                // Move to the next path only once the cursor is closed
                try {
                    cursor.close();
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
            // A non-empty result shows the list through a new adapter. An empty one hides the list
            // and shows the no-song text.
            if (songs.size() > 0) {
                songListView.setVisibility(View.VISIBLE);
                noSongText.setVisibility(View.GONE);
                showSongList(songs);
            } else {
                songListView.setVisibility(View.GONE);
                noSongText.setVisibility(View.VISIBLE);
            }
        }
    }
    public final void loadSongsFromMediaStore(){
        // The task reads songPaths and fills songs, so loadTrimmedSongs must have recreated both
        // before this runs.
        new LoadSongsTask().execute();
    }

    public void playSongItem(Song song) {
        playSongFile(song);
    }
    public final void shareSong(Song song) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("audio/*");
        // The share uses the same FileProvider authority as playback, and the chooser titled Share
        // Sound File lets the user pick the target app.
        share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(),getActivity().getPackageName()+".provider", new File(song.getPath())));
        startActivity(Intent.createChooser(share, "Share Sound File"));
    }


}

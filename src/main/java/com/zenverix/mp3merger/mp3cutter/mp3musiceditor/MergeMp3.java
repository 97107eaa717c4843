/*
 * Lets the user pick audio tracks from the device library, a folder picker or a search screen,
 * then copies their bytes end to end into one .mp3 file and registers that file with MediaStore.
 * Picking a song opens an action dialog that can add it to the ordered selection, preview it with
 * a seek bar, share it, delete it or show its details. Added songs appear as rows in songContainer
 * and in selectedSongs, in the same order. Save in the name dialog checks the name, shows a
 * progress dialog and runs mergeFiles on a background thread. That thread adds the durations into
 * totalDuration and posts either mergeFailed or saveToMediaStore back to the UI thread. The
 * preview uses one MediaPlayer field, which playSong rebuilds, together with the paused flag and
 * the self-reposting progressUpdater.
 */
package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BaseActivity;
import com.DataChangeListener;
import com.DividerDecoration;
import com.DividerDecoration2;
import com.FontHelper;
import com.MediaUtils;
import com.SectionedSongAdapter;
import com.SongListModel;
import com.AlbumArtLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Acts as the click listener for the bottom bar rows and the save dialog buttons, and as the
 * song-select listener of the picker's list model. It is also the data listener registered with
 * MediaUtils while resumed, and the prepared listener of every preview player.
 */
public class MergeMp3 extends BaseActivity implements View.OnClickListener,MediaUtils.SongSelectListener, DataChangeListener, MediaPlayer.OnPreparedListener {
    private TextView addAudioTextView, headerTextView, clearAudioTextView, cancelTextView, mergeAudioTextView;
    private LinearLayout clearAudioLayout, addAudioLayout, cancelLayout, mergeAudioLayout, songContainer;
    /**
     * Holds the songs in merge order. Each addSongItem appends here and adds a row to
     * songContainer, so row order and merge order match. The Clear row and a successful save empty
     * both, while back only empties this list.
     */
    private ArrayList<Song> selectedSongs;
    public static int BUFFER_SIZE = 1024;
    private SectionedSongAdapter songAdapter;
    /**
     * Null until the first preview. playSong releases and replaces it, and the action dialog's
     * dismiss listener stops it.
     */
    private MediaPlayer mediaPlayer;
    private Spinner ringtoneTypeSpinner;
    private TextView titleTextView, errorTextView, saveDialogTitle;
    private Button cancelButton, saveButton;
    private EditText fileNameEdit;
    private ProgressDialog progressDialog;
    private RecyclerView songListView;
    private Dialog songDialog, mergeDialog;
    private String fileName;
    private Toolbar toolbar;
    /**
     * Only mergeFiles adds to this value. saveToMediaStore reads and clears it, and a failed merge
     * clears it too.
     */
    private long totalDuration;
    /**
     * Set by pausePreview and cleared on resume and by playSong. It separates a paused player from
     * one that was stopped or never started.
     */
    private boolean paused;
    private ImageView previewPlayPauseImage;
    private SeekBar previewSeekBar;
    private IOException mergeException;
    private IOException pendingException;

    /**
     * While the player is playing, it reposts itself every second and moves the seek bar to the
     * player's position in milliseconds. Once playback stops it removes its pending callbacks and
     * the chain ends, so every resume or new preview has to post it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer.isPlaying()) {
                previewSeekBar.postDelayed(progressUpdater, 1000);
                previewSeekBar.setProgress(mediaPlayer.getCurrentPosition());
            } else {
                previewSeekBar.removeCallbacks(progressUpdater);
            }
        }
    };

    /**
     * Posted to the UI thread when a merge fails: nothing is registered, and the selection and the
     * name dialog stay for another try.
     */
    private Runnable mergeFailed = new Runnable() {
        @Override
        public void run() {
            totalDuration = 0;
            progressDialog.dismiss();
            Toast.makeText(MergeMp3.this, " Merge failed ", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * The views and both dialogs are built before styleFonts and bindListeners. Those two read
     * titleTextView from initSongDialog and saveButton and cancelButton from initSaveDialog, which
     * would still be null if the order changed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merge_mp3);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("Merge Mp3");
            setSupportActionBar(toolbar);
            // The back arrow is tinted black with SRC_ATOP before it becomes the up indicator.
            Drawable drawable = getResources().getDrawable(R.drawable.ic_back);
            drawable.setColorFilter(Color.parseColor("#ff000000"), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(drawable);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
        }

        initViews();
        initSongDialog();
        initSaveDialog();
        styleFonts();
        bindListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_tagedit, menu);


        return true;
    }

    /**
     * The search screen uses request code 111 and the folder picker uses 123; onActivityResult
     * matches results on these codes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.folder:
                openFolderPicker();
                return true;
            case R.id.search:
                startActivityForResult(new Intent(this, SearchActivity.class).putExtra("Extra", "Tageditor"), 111);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Opens Mp3Picker at the external storage root, with hidden files shown and only the listed
     * extensions accepted. The chosen path returns to onActivityResult under request code 123.
     */
    private void openFolderPicker() {
        Intent intent = new Intent(MergeMp3.this, Mp3Picker.class);
        intent.putExtra("file_path", Environment.getExternalStorageDirectory().toString());
        intent.putExtra("show_hidden_files", true);

        ArrayList<String> list = new ArrayList<>();
        list.add(".aiff");
        list.add(".aif");
        list.add(".wav");
        list.add(".flac");
        list.add(".m4a");
        list.add(".wma");
        list.add(".amr");
        list.add(".mp2");
        list.add(".mp3");
        list.add(".wma");
        list.add(".aac");
        list.add(".mid");
        list.add(".m3u");

        intent.putExtra("accepted_file_extensions", list);
        startActivityForResult(intent, 123);
    }

    /**
     * Called before initSongDialog, which builds both the song list and its section index from
     * MediaUtils.getSongs().
     */
    private void initViews() {
        MediaUtils.refresh(this);
        addAudioTextView = (TextView) findViewById(R.id.AddAudioTextView);
        clearAudioTextView = (TextView) findViewById(R.id.ClearAudioTextView);
        cancelTextView = (TextView) findViewById(R.id.cancelTextView);
        mergeAudioTextView = (TextView) findViewById(R.id.MergeAudioTextView);

        songContainer = (LinearLayout) findViewById(R.id.Mp3ContentLayout);

        clearAudioLayout = (LinearLayout) findViewById(R.id.ClearAudioLayout);
        addAudioLayout = (LinearLayout) findViewById(R.id.AddAudiolayout);
        cancelLayout = (LinearLayout) findViewById(R.id.cancelLayout);
        mergeAudioLayout = (LinearLayout) findViewById(R.id.MergeAudioLayout);

        selectedSongs = new ArrayList<>();
    }

    private void styleFonts() {

        FontHelper.applyFont(titleTextView, "Raleway-SemiBold.ttf");
        FontHelper.applyFont(headerTextView, "Raleway-SemiBold.ttf");
        FontHelper.applyFont(addAudioTextView, "Raleway-SemiBold.ttf");
        FontHelper.applyFont(clearAudioTextView, "Raleway-SemiBold.ttf");
        FontHelper.applyFont(cancelTextView, "Raleway-SemiBold.ttf");
        FontHelper.applyFont(mergeAudioTextView, "Raleway-SemiBold.ttf");
    }

    /**
     * The add row opens the song picker through its own listener. The other rows and the save
     * dialog's buttons are routed through onClick by view id, so this must run after
     * initSaveDialog has found saveButton and cancelButton.
     */
    private void bindListeners() {
        addAudioLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                songDialog.show();
            }
        });
        clearAudioLayout.setOnClickListener(this);
        cancelLayout.setOnClickListener(this);
        mergeAudioLayout.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Builds the full-screen picker. Its adapter gets a letter index from buildSectionIndex and a
     * model over MediaUtils.getSongs(), and the model reports taps to onSongSelected through
     * setListener(this).
     */
    @SuppressLint("WrongConstant")
    private void initSongDialog() {
        songDialog = new Dialog(this, R.style.PlayerDialog);
        songDialog.setContentView(R.layout.songdialoglayoutmerge);
        songDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        songListView = (RecyclerView) songDialog.findViewById(R.id.DialogSongListView);
        titleTextView = (TextView) songDialog.findViewById(R.id.Title);
        FontHelper.applyFont(titleTextView, "Raleway-SemiBold.ttf");

        // The index and the model are both built from the same MediaUtils.getSongs() list, so the
        // section positions line up with the rows.
        songAdapter = new SectionedSongAdapter(buildSectionIndex());

        SongListModel songListModel = new SongListModel(MediaUtils.getSongs());
        songListModel.setListener(this);
        songAdapter.setModel(songListModel);
        songListView.addItemDecoration(new DividerDecoration(this));
        songListView.addItemDecoration(new DividerDecoration2(this));
        songListView.setAdapter(songAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        songListView.setLayoutManager(layoutManager);

    }

    /**
     * The spinner entries are added in the order music, alarm, notification, ringtone.
     * saveToMediaStore relies on that order when it maps positions 0 to 3 onto IS_MUSIC, IS_ALARM,
     * IS_NOTIFICATION and IS_RINGTONE.
     */
    private void initSaveDialog() {
        mergeDialog = new Dialog(this, R.style.WideDialog);
        mergeDialog.setContentView(R.layout.file_savedialog);
        fileNameEdit = (EditText) mergeDialog.findViewById(R.id.filename);
        saveDialogTitle = (TextView) mergeDialog.findViewById(R.id.appsaveDialogtitle);
        ringtoneTypeSpinner = (Spinner) mergeDialog.findViewById(R.id.ringtone_type);
        errorTextView = (TextView) mergeDialog.findViewById(R.id.mp3CutnameError);
        saveButton = (Button) mergeDialog.findViewById(R.id.save);
        cancelButton = (Button) mergeDialog.findViewById(R.id.cancel);
        FontHelper.applyFont(fileNameEdit, "Raleway-Regular.ttf");
        FontHelper.applyFont(errorTextView, "Raleway-Regular.ttf");
        FontHelper.applyFont(saveDialogTitle, "Raleway-SemiBold.ttf");
        FontHelper.applyFont(saveButton, "Raleway-SemiBold.ttf");
        FontHelper.applyFont(cancelButton, "Raleway-SemiBold.ttf");
        FontHelper.bindErrorView(fileNameEdit, errorTextView);

        List<String> currentRingtoneType = new ArrayList<>();

        currentRingtoneType.add(getResources().getString(R.string.type_music));
        currentRingtoneType.add(getResources().getString(R.string.type_alarm));
        currentRingtoneType.add(getResources().getString(R.string.type_notification));
        currentRingtoneType.add(getResources().getString(R.string.type_ringtone));

        // Both overrides apply the regular font to each row the spinner draws, in the closed view
        // and in the open drop-down.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_default_view, currentRingtoneType) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                FontHelper.applyFont(view, "Raleway-Regular.ttf");
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                FontHelper.applyFont(view, "Raleway-Regular.ttf");
                return view;
            }
        };
        dataAdapter.setDropDownViewResource(R.layout.spinner_layout);
        ringtoneTypeSpinner.setAdapter(dataAdapter);
    }

    /**
     * A new dialog is built on each call and is not kept in a field.
     */
    private void showSongDetailDialog(Song song) {

        Dialog dialog = new Dialog(this, R.style.WideDialog);
        dialog.setContentView(R.layout.mp3_detail_layout);

        TextView songTitle = (TextView) dialog.findViewById(R.id.SongNameTextView);
        TextView songPath = (TextView) dialog.findViewById(R.id.SongPathTextView);
        TextView songType = (TextView) dialog.findViewById(R.id.SongTypeTextView);
        TextView songSize = (TextView) dialog.findViewById(R.id.SongSizeTextView);
        TextView detailTitle = (TextView) dialog.findViewById(R.id.TitleDialog);

        FontHelper.applyFont(detailTitle, "Raleway-SemiBold.ttf");
        FontHelper.applyFont(songTitle, "Raleway-Regular.ttf");
        FontHelper.applyFont(songPath, "Raleway-Regular.ttf");
        FontHelper.applyFont(songType, "Raleway-Regular.ttf");
        FontHelper.applyFont(songSize, "Raleway-Regular.ttf");


        songTitle.setText("Name :  " + song.getTitle());
        // The type is the text after the last dot, so "/music/a.mp3" gives "mp3". With no dot,
        // lastIndexOf gives -1 and the whole path is shown.
        songType.setText("Type :  " + song.getPath().substring(song.getPath().lastIndexOf(".") + 1, song.getPath().length()));
        songPath.setText("Path :  " + song.getPath());
        songSize.setText("Size :  " + formatFileSize(song.getPath()));

        dialog.show();
    }

    /**
     * Builds a fresh action dialog for one song and points the shared previewPlayPauseImage and
     * previewSeekBar fields at its views. playSong and progressUpdater therefore always act on the
     * dialog opened most recently.
     */
    private void showSongActions(final Song song) {

        final Dialog actionDialog = new Dialog(this, R.style.WideDialog);
        actionDialog.setContentView(R.layout.merge_action_layout);

        TextView songTitle = (TextView) actionDialog.findViewById(R.id.SongNameTextView);
        TextView addInList = (TextView) actionDialog.findViewById(R.id.AddInListTextView);
        TextView playPreview = (TextView) actionDialog.findViewById(R.id.PlayPreviewTextView);
        TextView share = (TextView) actionDialog.findViewById(R.id.ShareTextView);
        TextView delete = (TextView) actionDialog.findViewById(R.id.DeleteTextView);
        TextView detail = (TextView) actionDialog.findViewById(R.id.DetailInfoTextView);
        final LinearLayout previewLayout = (LinearLayout) actionDialog.findViewById(R.id.PreViewLayout);
        previewPlayPauseImage = (ImageView) actionDialog.findViewById(R.id.PlayPauseImageview);
        previewSeekBar = (SeekBar) actionDialog.findViewById(R.id.SeekBarPreview);

        FontHelper.applyFont(songTitle, "Raleway-SemiBold.ttf");
        FontHelper.applyFont(addInList, "Raleway-Regular.ttf");
        FontHelper.applyFont(playPreview, "Raleway-Regular.ttf");
        FontHelper.applyFont(share, "Raleway-Regular.ttf");
        FontHelper.applyFont(delete, "Raleway-Regular.ttf");
        FontHelper.applyFont(detail, "Raleway-Regular.ttf");

        songTitle.setText(song.getTitle());

        addInList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addSongItem(song);
                actionDialog.dismiss();
            }
        });

        previewPlayPauseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There are three states. Paused means resume and restart the one-second updater.
                // Playing means pause. Anything else, such as stopped after a dismiss or never
                // started, means a fresh player is built through playSong and the updater restarts.
                // isPlaying() alone cannot tell paused from stopped, which is why the paused flag
                // exists.
                if (isPausedState()) {
                    mediaPlayer.start();
                    paused = false;
                    previewSeekBar.postDelayed(progressUpdater, 1000);
                    previewPlayPauseImage.setImageResource(R.drawable.ic_pause_player);

                } else if (mediaPlayer.isPlaying()) {
                    pausePreview();
                    previewPlayPauseImage.setImageResource(R.drawable.ic_play_player);
                } else {
                    previewSeekBar.removeCallbacks(progressUpdater);
                    previewSeekBar.postDelayed(progressUpdater, 1000);
                    playSong(song);
                }
            }
        });

        // Only a tap while the preview row is hidden starts playback, so repeated taps don't
        // restart it. The seek bar's maximum is the song's duration, taken as milliseconds to
        // match getCurrentPosition.
        playPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (previewLayout.getVisibility() == View.GONE) {
                    previewLayout.setVisibility(View.VISIBLE);
                    // Removing before posting keeps a single updater chain running, so the bar
                    // isn't advanced twice a second.
                    previewSeekBar.removeCallbacks(progressUpdater);
                    previewSeekBar.postDelayed(progressUpdater, 1000);
                    previewSeekBar.setProgress(0);
                    previewSeekBar.setMax((int) song.getDuration());
                    playSong(song);

                }
            }
        });

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("audio/*");
                // FileProvider only returns a uri when a provider with the authority
                // "<package>.provider" is declared and its paths cover the song's folder. The
                // receiving app then reads the file through that uri.
                Uri uri = FileProvider.getUriForFile(MergeMp3.this, getPackageName() + ".provider", new File(song.getPath()));
                share.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(share, "Share Sound File"));
                actionDialog.dismiss();
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteFromMediaStore(song.getPath());
                actionDialog.dismiss();
            }
        });

        detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionDialog.dismiss();
                showSongDetailDialog(song);
            }
        });


        // Runs however the dialog closes, including after Add, Share, Delete and Details. It ends
        // the updater chain and stops the player so the preview doesn't outlive the dialog, and a
        // stopped player is rebuilt by playSong on the next play.
        actionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                previewSeekBar.removeCallbacks(progressUpdater);
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                }
            }
        });

        // Only drags by the user seek the player. Progress set by progressUpdater arrives with
        // fromUser false, so it doesn't seek playback back onto itself.
        previewSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    mediaPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        actionDialog.show();
    }

    /**
     * Inflates one row for the song and appends the song to selectedSongs, then closes the picker.
     * Nothing checks for duplicates, so adding the same song twice merges it twice.
     */
    private void addSongItem(Song song) {
        LayoutInflater inflater = (LayoutInflater) MergeMp3.this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View songItemLayout = inflater.inflate(R.layout.merge_song_item_layout, null);

        TextView songName = (TextView) songItemLayout.findViewById(R.id.mergesongName);
        TextView songAlbumName = (TextView) songItemLayout.findViewById(R.id.mergesongalbumname);
        TextView songDuration = (TextView) songItemLayout.findViewById(R.id.mergesongduration);
        TextView songType = (TextView) songItemLayout.findViewById(R.id.mergeSongType);
        ImageView songImage = (ImageView) songItemLayout.findViewById(R.id.mergesongImage);

        FontHelper.applyFont(songName, "Raleway-SemiBold.ttf");
        FontHelper.applyFont(songAlbumName, "Raleway-Regular.ttf");
        FontHelper.applyFont(songDuration, "Raleway-Regular.ttf");
        FontHelper.applyFont(songType, "Raleway-Regular.ttf");

        // Album art is applied only when the loader returns a bitmap; otherwise the row keeps the
        // image from its layout.
        Bitmap bitmap = AlbumArtLoader.getAlbumArt(song);
        if (bitmap != null) {
            songImage.setImageBitmap(bitmap);
            songImage.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        songName.setText(song.getTitle());
        songAlbumName.setText(song.getAlbum());
        // Unlike the detail dialog, this keeps the dot, so "/music/a.mp3" shows ".mp3".
        songType.setText(song.getPath().substring(song.getPath().lastIndexOf("."), song.getPath().length()));
        songDuration.setText(formatDuration(song.getDuration()));

        songContainer.addView(songItemLayout);
        selectedSongs.add(song);
        songDialog.dismiss();
    }

    /**
     * Finds the MediaStore row whose DATA column equals the path, deletes it through its _ID uri,
     * starts a rescan and then removes the file itself. When no row matches, neither the row nor
     * the file is touched and only a message is printed.
     */
    private void deleteFromMediaStore(final String songPath) {
        String[] fileData = {MediaStore.Audio.Media._ID};
        String fileToDelete[] = {songPath};

        final ContentResolver contentResolver = this.getContentResolver();
        Cursor curFile = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, fileData, MediaStore.Audio.Media.DATA + " = ?", fileToDelete, null);
        if (curFile.moveToFirst()) {
            //Select ID
            final long id = curFile.getLong(curFile.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
            final Uri fileUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            //Delete File
            contentResolver.delete(fileUri, null, null);
            rescanStorage();
            File f = new File(songPath);
            if (f.exists()) {
                f.delete();
            }
        } else {
            //File Not found
            System.out.println(" File Not Found In Media Store ");
        }
        curFile.close();
    }


    /**
     * Maps each upper-cased first letter to the index of the first song whose title starts with
     * it, in song order. For example, titles "apple", "Avocado", "banana" give A→0 and B→2.
     * LinkedHashMap keeps the letters in that first-seen order, and every title needs at least one
     * character for substring(0, 1).
     */
    private HashMap<String, Integer> buildSectionIndex() {
        HashMap<String, Integer> sections = new LinkedHashMap<String, Integer>();
        for (int i = 0; i < MediaUtils.getSongs().size(); i++) {
            String letter = MediaUtils.getSongs().get(i).getTitle().substring(0, 1).toUpperCase();
            if (!sections.containsKey(letter))
                sections.put(letter, i);
        }
        return sections;
    }

    /**
     * Called on resume and by the list model and MediaUtils when the song data changes, so the
     * picker redraws from the current model.
     */
    @Override
    public void onDataChanged() {
        songAdapter.notifyDataSetChanged();
    }

    /**
     * On Ice Cream Sandwich and later, MediaUtils is refreshed only inside the scan callback,
     * after the scan has finished. Older versions broadcast ACTION_MEDIA_MOUNTED and refresh at
     * once.
     */
    protected void scanStorage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            MediaScannerConnection.scanFile(this, new String[]{Environment.getExternalStorageDirectory().toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.e("ExternalStorage",
                                    "Scanned==== " + path + ":");
                            Log.e("ExternalStorage", "-> uri=" + uri);
                            MediaUtils.refresh(MergeMp3.this);
                        }
                    });
        } else {
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
                    + Environment.getExternalStorageDirectory())));
            MediaUtils.refresh(this);
        }
    }


    /**
     * Unlike scanStorage, this refreshes MediaUtils straight away on every version, without
     * waiting for the scan to complete.
     */
    protected void rescanStorage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            MediaScannerConnection.scanFile(this, new String[]{Environment.getExternalStorageDirectory().toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.e("ExternalStorage",
                                    "Scanned " + path + ":");
                            Log.e("ExternalStorage", "-> uri=" + uri);
                        }
                    });
        } else {
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
                    + Environment.getExternalStorageDirectory())));
        }
        MediaUtils.refresh(this);
    }

    /**
     * Truncates to whole seconds and wraps hours at 24. For example, 225000 ms is 225 s and gives
     * "03:45", while 3725000 ms gives "01:02:05".
     */
    private String formatDuration(Long durationInMilliseconds) {
        int duration = (int) (durationInMilliseconds / 1000);
        int hours = (duration / 3600) % 24;
        int minutes = (duration / 60) % 60;
        int seconds = duration % 60;

        if (hours == 0) {
            return String.format("%02d:%02d", minutes, seconds);
        } else if (hours == 0) {
            return "";
        } else {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        }
    }

    /**
     * A tap in the picker opens the action dialog; the song is added only through its Add item.
     */
    @Override
    public void onSongSelected(Song song, int position) {
        showSongActions(song);
    }

    /**
     * Sums directory contents recursively, while a plain file returns its length in bytes.
     */
    public static long getFileSize(File file) {
        long size;
        if (file.isDirectory()) {
            size = 0;
            File[] files = file.listFiles();
            for (File sizeFile : files) {
                size += getFileSize(sizeFile);
            }
        } else
            size = file.length();
        return size;
    }

    /**
     * Sizes are whole kilobytes from integer division. Below 1024 KB the result is plain, for
     * example 512000 bytes gives "500 Kb". From 1024 KB on, megabytes get one decimal, so 1536 KB
     * gives "1.5 Mb".
     */
    public String formatFileSize(String songPath) {

        File songFile = new File(songPath);
        // Kilobytes come from integer division, so 1023 bytes count as 0 KB.
        long songSize = getFileSize(songFile) / 1024;

        if (songSize >= 1024) {
            // The single decimal is truncated, so 2047 KB gives 1 and 1023*10/1024 = 9, that is
            // "1.9 Mb".
            return (songSize / 1024) + "." + (songSize % 1024) * 10 / 1024 + " Mb";
        } else {
            return songSize + " Kb";
        }
    }

    /**
     * Runs on the thread started by validateAndMerge. It adds every selected song's duration to
     * totalDuration, then appends each file's bytes, in selection order, to one output stream.
     * Each failure path posts mergeFailed, and full success posts saveToMediaStore.
     */
    private void mergeFiles(String strFileName) throws IOException {
        File file = null;
        String destinationFilePath = buildOutputPath(strFileName, ".mp3");
        int size = selectedSongs.size();
        File[] files = new File[size];

        for (int i = 0; i < selectedSongs.size(); i++) {
            files[i] = new File(selectedSongs.get(i).getPath());
            totalDuration = totalDuration + selectedSongs.get(i).getDuration();
        }

        FileOutputStream inMergedFile;
        try {
            // Opening the output creates the file or truncates an existing one with the same name.
            inMergedFile = new FileOutputStream(destinationFilePath);
        } catch (IOException e) {
            mergeException = e;
            e.printStackTrace();
            runOnUiThread(mergeFailed);
            return;
        }
        FileInputStream fis;
        try {
            fis = new FileInputStream(destinationFilePath);
        } catch (IOException e) {
            pendingException = e;
            e.printStackTrace();
            try {
                inMergedFile.flush();
                inMergedFile.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            // The output stream was opened above, so it is flushed and closed before giving up.
            runOnUiThread(mergeFailed);
            return;
        }
        FileInputStream fl = null;
        try {
            for (int i = 0; i < size; i++) {

                file = files[i];
                // A selected file that no longer exists is skipped, although its duration was
                // already counted above.
                if (file.exists()) {
                    fl = new FileInputStream(file);
                    SequenceInputStream sequence = new SequenceInputStream(fis, fl);
                    byte[] buffer = new byte[1024];
                    int len;
                    // Copies in 1024-byte chunks until read returns -1 at end of file, writing
                    // only the len bytes actually read.
                    while ((len = fl.read(buffer)) != -1) {
                        inMergedFile.write(buffer, 0, len);
                    }
                    fl.close();
                    sequence.close();
                }
            }
            // Errors on the final flush or close are only printed; the success path still runs
            // afterwards.
            try {
                inMergedFile.flush();
                inMergedFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            fis.close();
        } catch (IOException e) {
            pendingException = e;
            try {
                if (fl != null) {
                    fl.close();
                }
                inMergedFile.close();
                fis.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            runOnUiThread(mergeFailed);
            return;
        }
        // Reached only when every file was copied. This runs on the merge thread, so the
        // registration and MergedSong, which lists it, go to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                saveToMediaStore(destinationFilePath, strFileName);
                progressDialog.dismiss();
                startActivity(new Intent(MergeMp3.this, MergedSong.class));
            }
        });
    }

    /**
     * The flag is set together with pause so the play/pause click can tell a paused player from a
     * stopped one.
     */
    private void pausePreview() {
        paused = true;
        mediaPlayer.pause();
    }

    private boolean isPausedState() {
        return paused;
    }

    /**
     * Search (111) returns a Song parcelable and the folder picker (123) returns a path, which
     * MediaUtils.getSongFromPath turns into a Song. Both open the same action dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 111 && resultCode == RESULT_OK && data != null) {
            try {
                Song currentSong = (Song) data.getParcelableExtra("Song");
                showSongActions(currentSong);
            } catch (Exception e) {
                // A missing or unreadable "Song" extra ends handling silently.
                return;
            }
        }
        if (requestCode == 123 && resultCode == RESULT_OK) {

            if (data.hasExtra("file_path")) {
                showSongActions(MediaUtils.getSongFromPath(new File(data.getStringExtra("file_path")).getAbsolutePath()));
                // The picker is closed because the song came from outside it.
                songDialog.dismiss();
            }
        }
    }

    /**
     * On KitKat and later, builds a SubtitleController through reflection, gives its mHandler
     * field a new Handler, and attaches it with setSubtitleAnchor. Any failure is caught and the
     * player is returned as built.
     */
    private MediaPlayer createMediaPlayer() {
        MediaPlayer mediaPlayer = new MediaPlayer();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            Field field = null;
            // Attaches a SubtitleController with its own handler through reflection
            try {
                Class<?> mediaTimeProviderClass = Class.forName("android.media.MediaTimeProvider");
                Class<?> subtitleControllerClass = Class.forName("android.media.SubtitleController");
                Class<?> anchorClass = Class.forName("android.media.SubtitleController$Anchor");
                Class<?> listenerClass = Class.forName("android.media.SubtitleController$Listener");

                Constructor<?> constructor = subtitleControllerClass.getConstructor(new Class<?>[]{
                        Context.class, mediaTimeProviderClass, listenerClass});

                // The controller is built with this activity as the Context and null for the time
                // provider and the listener.
                Object subtitleInstance = constructor.newInstance(this, null, null);

                field = subtitleControllerClass.getDeclaredField("mHandler");

                field.setAccessible(true);
                // new Handler() binds to the calling thread's Looper. playSong is called from
                // click handlers, so that is the UI thread.
                field.set(subtitleInstance, new Handler());
                field.setAccessible(false);

                Method method = mediaPlayer.getClass().getMethod("setSubtitleAnchor",
                        subtitleControllerClass, anchorClass);

                method.invoke(mediaPlayer, subtitleInstance, null);

            }
            catch (IllegalAccessException e) {

                field.setAccessible(false);
            } catch (Exception e) {
            } catch (Throwable e) {

                field.setAccessible(false);
            }

        }
        return mediaPlayer;
    }

    /**
     * Empties the selection before the activity finishes.
     */
    @Override
    public void onBackPressed() {
        selectedSongs.clear();
        super.onBackPressed();
    }

    /**
     * A new player is built for every preview, and the one before it is released. The pause icon
     * is shown straight away, and playback starts in onPrepared once prepareAsync finishes.
     */
    public void playSong(Song song) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = createMediaPlayer();
        paused = false;
        previewPlayPauseImage.setImageResource(R.drawable.ic_pause_player);
        // Keeps the CPU running during playback through a partial wake lock.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        System.out.println("Now Playing Song  ::" + song.getTitle());
        try {
            // A failed setDataSource is only logged; prepareAsync is still called.
            mediaPlayer.setDataSource(song.getPath());
        } catch (Exception e) {
            Log.e("MUSIC SERVICE", "Error setting data source", e);
        }
        mediaPlayer.prepareAsync();
    }

    /**
     * Registered in playSong, so each prepared preview player starts itself.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    /**
     * MediaUtils holds this listener only between onResume and onPause, and the immediate
     * onDataChanged catches any change that happened while the activity was paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        MediaUtils.register(this);
        onDataChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        MediaUtils.unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.AddAudiolayout:
                songDialog.show();
                break;
            case R.id.ClearAudioLayout:
                selectedSongs.clear();
                songContainer.removeAllViews();
                break;
            case R.id.cancelLayout:
            // Both cancel controls close the name dialog and clear the typed name.
            case R.id.cancel:
                mergeDialog.dismiss();
                fileNameEdit.setText("");
                break;
            case R.id.MergeAudioLayout:
                // At least two songs are needed to merge.
                if (selectedSongs.size() > 1) {
                    mergeDialog.show();
                } else {
                    Toast.makeText(MergeMp3.this, "Minimum 2 Song required", Toast.LENGTH_SHORT).show();
                }
                break;
            // Any Throwable from validation or from the merge thread is printed and not shown to
            // the user.
            case R.id.save:
                try {
                    validateAndMerge();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The trimmed name must be non-empty and contain only letters, digits, underscore, space and
     * hyphen. For example, "my mix-1" passes and "a.b" fails. buildOutputPath later keeps only the
     * letters and digits, so "my mix-1" is saved as "mymix1.mp3".
     */
    private void validateAndMerge() throws IOException {
        fileName = fileNameEdit.getText().toString().trim();
        if (fileName.length() == 0) {
            errorTextView.setText("* Name Required");
            fileNameEdit.requestFocus();
        } else {
            if (!fileName.matches("^[a-zA-Z0-9_ -]*$")) {
                errorTextView.setText(" * Special character not allowed.");
                fileNameEdit.requestFocus();
            } else {
                // The merge runs on its own thread, so the loading dialog draws. mergeFiles posts
                // its result to the UI thread, which dismisses the dialog.
                progressDialog = ProgressDialog.show(this, "", "", true, false, null);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mergeFiles(fileName);
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }
    /**
     * Inserts a row for the merged file with its title, a MIME type of audio/mpeg, its absolute
     * path in DATA, the type flag chosen in the spinner, the app name as artist and totalDuration.
     * It then requests a scan of the new uri and resets the selection, rows, name and dialogs for
     * the next merge.
     */
    public void saveToMediaStore(String outputName, String displayName) {
        ContentValues values = new ContentValues();
        long current = System.currentTimeMillis();

        values.put(MediaStore.MediaColumns.TITLE, displayName);
        // DATE_ADDED is in seconds, so milliseconds are divided by 1000.
        values.put(MediaStore.MediaColumns.DATE_ADDED, (int) (current / 1000));
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.MediaColumns.DATA, outputName);
        // Exactly one of the four flags is set, chosen by the spinner position.
        if (ringtoneTypeSpinner.getSelectedItemPosition() == 0) {
            values.put(MediaStore.Audio.Media.IS_MUSIC, true);
        }
        if (ringtoneTypeSpinner.getSelectedItemPosition() == 1) {
            values.put(MediaStore.Audio.Media.IS_ALARM, true);
        }
        if (ringtoneTypeSpinner.getSelectedItemPosition() == 2) {
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        }
        if (ringtoneTypeSpinner.getSelectedItemPosition() == 3) {
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        }
        values.put(MediaStore.Audio.Media.ARTIST, getResources().getString(R.string.app_name));
        values.put(MediaStore.Audio.Media.DURATION, totalDuration);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        Toast.makeText(this, " Successfully Merged ", Toast.LENGTH_LONG).show();
        scanStorage();
        fileNameEdit.setText("");
        totalDuration = 0;
        selectedSongs.clear();
        songContainer.removeAllViews();
        mergeDialog.dismiss();

        progressDialog.dismiss();
    }

    /**
     * Output goes to Mp3Studio/My Creation/MergedSong under external storage, and the folder is
     * created when absent. Only letters and digits of the name are kept, so "Road Trip_2" becomes
     * "RoadTrip2.mp3". A later merge with the same kept characters overwrites that file.
     */
    private String buildOutputPath(CharSequence name, String extension) {
        File baseDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Mp3Studio", "My Creation/MergedSong");
        if (!baseDir.exists()) {
            baseDir.mkdirs();
        }
        String safeName = "";
        for (int i = 0; i < name.length(); i++) {
            if (Character.isLetterOrDigit(name.charAt(i))) {
                safeName = safeName + name.charAt(i);
            }
        }
        return new File(baseDir, safeName.replaceAll(" ", "_") + extension).getAbsolutePath();
    }
}

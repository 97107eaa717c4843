/*
 * Plays a two-song mix preview and hands the chosen pair on for mixing. onCreate reads the
 * "MixerList" extra and shows the title and album art of its first two songs. It starts one
 * MediaPlayer per song, and each player plays as soon as its own asynchronous preparation ends. A
 * seek bar for each song sets that player's volume on a logarithmic curve. The merge control opens
 * a save dialog that checks the name, releases both players and starts MixingActivity. Cancel, the
 * Up arrow and onDestroy release whichever players are still held.
 */
package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.BaseActivity;
import com.FontHelper;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * The activity is the prepared listener for both players, so a single onPrepared callback serves
 * whichever player finishes preparing.
 */
public class MixerPreviewActivity extends BaseActivity implements MediaPlayer.OnPreparedListener {
    /**
     * Filled from the intent in onCreate. Only indexes 0 and 1 are read, so a list with fewer than
     * two songs makes onCreate throw before the screen is built.
     */
    public ArrayList<Song> mixerList;
    public Toolbar toolbar;
    public ImageView firstAlbumArt;
    public ImageView secondAlbumArt;
    public TextView cancelTextView;
    public TextView mixAudioText;

    public SeekBar firstVolumeSeekBar;
    public SeekBar secondVolumeSeekBar;

    public LinearLayout mergeLayout;
    public LinearLayout cancelLayout;

    public TextView firstSongName;
    public TextView secondSongName;

    public TextView firstVolumeText;
    public TextView secondVolumeText;

    /**
     * Each player is null until its prepare method runs and is set back to null after release. The
     * cancel, save and onDestroy paths check for null so they never release a player twice.
     */
    public MediaPlayer firstPlayer;
    public MediaPlayer secondPlayer;
    /**
     * Serves as the log base in the volume curve and matches the percentage shown beside each seek
     * bar.
     */
    public int maxVolume = 100;

    public Dialog saveDialog;
    public EditText fileNameEdit;
    public TextView dialogTitleText;
    public Spinner ringtoneTypeSpinner;
    public TextView nameErrorText;
    public Button saveButton;
    public Button cancelButton;

    /**
     * Assigned only when a name passes validation in the save dialog.
     */
    public String fileName;

    /**
     * Builds and configures a fresh player for the first song and starts its asynchronous
     * preparation.
     */
    public final void prepareFirstSong(String songPath) {
        firstPlayer = createMediaPlayer();
        // The partial wake lock keeps the CPU running during playback while the screen is off.
        firstPlayer.setWakeMode(getApplicationContext(),PowerManager.PARTIAL_WAKE_LOCK);
        firstPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        firstPlayer.setOnPreparedListener(MixerPreviewActivity.this);

        try{
            firstPlayer.setDataSource(songPath);
        }catch(Exception e){
            Log.e("MUSIC SERVICE", "Error setting data source", e);
            return;
        }

        // Preparation runs in the background and playback begins in onPrepared, so the song does
        // not start on this line. A song that cannot be set as the source is not prepared.
        firstPlayer.prepareAsync();
    }

    /**
     * Mirrors prepareFirstSong for the second song. If setting the source fails, the player is
     * never prepared and stays silent, while the first song still plays.
     */
    public final void prepareSecondSong(String songPath) {
        secondPlayer = createMediaPlayer();
        secondPlayer.setWakeMode(getApplicationContext(),PowerManager.PARTIAL_WAKE_LOCK);
        secondPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        secondPlayer.setOnPreparedListener(MixerPreviewActivity.this);

        try{
            secondPlayer.setDataSource(songPath);
        }catch(Exception e){
            Log.e("MUSIC SERVICE", "Error setting data source", e);
            return;
        }

        secondPlayer.prepareAsync();
    }

    // Attaches a SubtitleController with its own Handler to the player through hidden APIs.
    public final MediaPlayer createMediaPlayer() {
        // This plain player is returned whether or not the reflective steps below succeed.
        MediaPlayer player = new MediaPlayer();

        // Only KitKat and newer take the reflective path. Older versions get the player unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Field mHandlerField = null;

            try {
                Class<?> mediaTimeProviderClass = Class.forName("android.media.MediaTimeProvider");
                Class<?> subtitleControllerClass = Class.forName("android.media.SubtitleController");
                Class<?> anchorClass = Class.forName("android.media.SubtitleController$Anchor");
                Class<?> listenerClass = Class.forName("android.media.SubtitleController$Listener");

                // Looks up the three-argument constructor. The time provider and listener
                // arguments are passed as null.
                Constructor<?> constructor = subtitleControllerClass.getConstructor(new Class<?>[]{Context.class, mediaTimeProviderClass, listenerClass});

                Object subtitleInstance = constructor.newInstance(MixerPreviewActivity.this, null, null);

                mHandlerField = subtitleControllerClass.getDeclaredField("mHandler");

                mHandlerField.setAccessible(true);
                // A Handler created without arguments binds to the calling thread's looper. This
                // method is reached from onCreate, so the handler uses the main thread.
                mHandlerField.set(subtitleInstance, new Handler());
                mHandlerField.setAccessible(false);

                // The controller is installed with a null anchor.
                Method setSubtitleAnchorMethod = player.getClass().getMethod("setSubtitleAnchor", subtitleControllerClass, anchorClass);

                setSubtitleAnchorMethod.invoke(player, subtitleInstance, null);
            } catch (IllegalAccessException e) {
                // On any failure the player is still returned, just without a subtitle controller.
                mHandlerField.setAccessible(false);
            } catch (Exception e) {
                // ignored: the player works without the subtitle controller
            } catch (Throwable e) {
                mHandlerField.setAccessible(false);
            }
        }

        return player;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Each player starts as soon as its own preparation ends, so the two songs can begin at
        // slightly different moments.
        mediaPlayer.start();
    }

    /**
     * Both ids are unboxed by the comparison and append, so a null albumId throws, and a null
     * songId does too when the album id is not negative.
     */
    public Uri getAlbumArtUri(Long songId, Long albumId) {
        Uri img;
        if (albumId < 0) {
            img = Uri.parse("content://media/external/audio/media/" + songId + "/albumart");
        } else {
            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
            img = ContentUris.withAppendedId(sArtworkUri, albumId);
        }
        return img;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mixer_preview);
        // A missing extra leaves the list null, and the size call on the next line then throws.
        mixerList = getIntent().getParcelableArrayListExtra("MixerList");
        System.out.println(" Mix Audio List :" + mixerList.size());

        toolbar = findViewById(R.id.toolbar);

        // The toolbar and action bar are set up only when the layout contains them.
        if (toolbar != null) {
            toolbar.setTitle("Mp3 Mixer");
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
        }

        firstVolumeSeekBar = findViewById(R.id.FirstSongVolume);
        secondVolumeSeekBar = findViewById(R.id.SecondSongVolume);

        firstAlbumArt = findViewById(R.id.FirstSongAlubumArt);
        secondAlbumArt = findViewById(R.id.SecondSongAlubumArt);

        mergeLayout = findViewById(R.id.MergeAudioLayout);
        cancelLayout = findViewById(R.id.CancelAudiolayout);

        firstSongName = findViewById(R.id.FirstSongNameTextView);
        secondSongName = findViewById(R.id.SecondSongNameTextView);

        mixAudioText = findViewById(R.id.MixAudioTextView);
        cancelTextView = findViewById(R.id.cancelTextView);

        firstSongName.setText(mixerList.get(0).getTitle());
        secondSongName.setText(mixerList.get(1).getTitle());

        // Shows the placeholder until the art loads, then fades the image in. The same variable is
        // reused for the second song's request.
        DrawableTypeRequest<Uri> albumArtRequest = Glide.with(this)
                .load(getAlbumArtUri(mixerList.get(0).getId(),mixerList.get(0).getAlbumId()));
        albumArtRequest.placeholder(R.drawable.ic_default_image);
        albumArtRequest.animate(android.R.anim.fade_in);
        albumArtRequest.centerCrop();
        albumArtRequest.into(firstAlbumArt);

        albumArtRequest = Glide.with(this)
                .load(getAlbumArtUri(mixerList.get(1).getId(),mixerList.get(1).getAlbumId()));
        albumArtRequest.placeholder(R.drawable.ic_default_image);
        albumArtRequest.animate(android.R.anim.fade_in);
        albumArtRequest.centerCrop();
        albumArtRequest.into(secondAlbumArt);

        firstVolumeText = findViewById(R.id.FirstVolumeTextView);
        secondVolumeText = findViewById(R.id.SecondVolumeTextView);

        // Both songs prepare in parallel and each starts on its own, so the preview plays them
        // together.
        prepareFirstSong(mixerList.get(0).getPath());
        prepareSecondSong(mixerList.get(1).getPath());

        FontHelper.applyFont(firstVolumeText,"Raleway-Regular.ttf");
        FontHelper.applyFont(secondVolumeText,"Raleway-Regular.ttf");

        FontHelper.applyFont(firstSongName,"Raleway-Regular.ttf");
        FontHelper.applyFont(secondSongName,"Raleway-Regular.ttf");

        FontHelper.applyFont(mixAudioText,"Raleway-SemiBold.ttf");
        FontHelper.applyFont(cancelTextView,"Raleway-SemiBold.ttf");

        // The dialog must be built before the merge listener below can show it.
        buildSaveDialog();

        firstVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                firstVolumeText.setText("Volume :" + String.valueOf(progress) + " %");
                // Maps progress to a log-shaped gain between 0 and 1. At 0 it gives 1 -
                // ln100/ln100 = 0. At 50 it gives 1 - 3.912/4.605 ≈ 0.15. At 90 it gives 1 -
                // ln10/ln100 = 0.5. At 99 it gives 1 - 0 = 1. Most of the range is quiet, and the
                // gain climbs steeply near the top.
                float vol = (float) (1-(Math.log(maxVolume-progress)/Math.log(maxVolume)));

                // The same gain goes to both channels, so stereo balance is unchanged.
                firstPlayer.setVolume(vol,vol);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        secondVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                secondVolumeText.setText("Volume :" + String.valueOf(progress) + " %");
                // Uses the same curve as the first seek bar, applied to the second player only.
                float vol = (float) (1-(Math.log(maxVolume-progress)/Math.log(maxVolume)));

                secondPlayer.setVolume(vol,vol);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        mergeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is built once and reused, so text typed earlier is still there when
                // it is shown again.
                saveDialog.show();
            }
        });

        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nulling the fields after release lets onDestroy, which runs after finish, skip
                // these players.
                if (firstPlayer != null) {
                    firstPlayer.stop();
                    firstPlayer.release();
                    firstPlayer = null;
                }

                if (secondPlayer != null) {
                    secondPlayer.stop();
                    secondPlayer.release();
                    secondPlayer = null;
                }

                finish();
            }
        });
    }

    /**
     * Creates the save dialog once, styles its views and wires the spinner and buttons. The save
     * button is the path that leads on to MixingActivity.
     */
    public final void buildSaveDialog() {
        saveDialog = new Dialog(MixerPreviewActivity.this,R.style.PlayerDialog);
        saveDialog.setContentView(R.layout.file_savedialog);

        fileNameEdit = saveDialog.findViewById(R.id.filename);
        dialogTitleText =  saveDialog.findViewById(R.id.appsaveDialogtitle);
        ringtoneTypeSpinner =  saveDialog.findViewById(R.id.ringtone_type);
        nameErrorText = saveDialog.findViewById(R.id.mp3CutnameError);
        saveButton =  saveDialog.findViewById(R.id.save);
        cancelButton =  saveDialog.findViewById(R.id.cancel);

        FontHelper.applyFont(fileNameEdit,"Raleway-Regular.ttf");
        FontHelper.applyFont(nameErrorText,"Raleway-Regular.ttf");
        FontHelper.applyFont(dialogTitleText,"Raleway-SemiBold.ttf");
        FontHelper.applyFont(saveButton,"Raleway-SemiBold.ttf");
        FontHelper.applyFont(cancelButton,"Raleway-SemiBold.ttf");

        FontHelper.bindErrorView(fileNameEdit,nameErrorText);

        // The list order sets the spinner position sent as "RingtoneType": 0 is music, 1 alarm, 2
        // notification and 3 ringtone.
        ArrayList<String> list = new ArrayList<>();
        list.add(getResources().getString(R.string.type_music));
        list.add(getResources().getString(R.string.type_alarm));
        list.add(getResources().getString(R.string.type_notification));
        list.add(getResources().getString(R.string.type_ringtone));

        // Both overrides apply the regular font to every row, in the closed spinner as well as in
        // its drop-down.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_default_view,list){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                FontHelper.applyFont(view,"Raleway-Regular.ttf");
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                FontHelper.applyFont(view,"Raleway-Regular.ttf");
                return view;
            }
        };
        adapter.setDropDownViewResource(R.layout.spinner_layout);
        ringtoneTypeSpinner.setAdapter(adapter);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDialog.dismiss();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is trimmed first, so input of only spaces counts as empty.
                String name = fileNameEdit.getText().toString().trim();
                if (name.length() == 0) {
                    nameErrorText.setText("* Name Required");
                    fileNameEdit.requestFocus();
                } else if (!(name.matches("^[a-zA-Z0-9_ -]*$"))) {
                    nameErrorText.setText(" * Special character not allowed.");
                    fileNameEdit.requestFocus();
                } else {
                    fileName = name;
                    // Both previews are stopped and released before the mixing screen starts, so
                    // neither keeps playing behind it.
                    if (firstPlayer != null) {
                        firstPlayer.stop();
                        firstPlayer.release();
                        firstPlayer = null;
                    }

                    if (secondPlayer != null) {
                        secondPlayer.stop();
                        secondPlayer.release();
                        secondPlayer = null;
                    }
                    Intent mixerIntent = new Intent(MixerPreviewActivity.this,MixingActivity.class);
                    // The whole list is passed on along with the trimmed name and the picked type;
                    // the fileName field is not read here.
                    mixerIntent.putParcelableArrayListExtra("MixerList", mixerList);
                    mixerIntent.putExtra("FileName",name);
                    // Sends the index of the spinner selection, not its text.
                    mixerIntent.putExtra("RingtoneType", ringtoneTypeSpinner.getSelectedItemPosition());
                    startActivity(mixerIntent);
                    // Finishing removes the preview from the back stack, so returning from
                    // MixingActivity does not show this screen again.
                    finish();
                }
            }
        });
    }

    /** Leaving by the Up arrow or the back key ends both previews here. */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases without stopping first. The players are already null here if cancel or save
        // ran.
        if (firstPlayer != null) {
            firstPlayer.release();
            firstPlayer = null;
        }
        if (secondPlayer != null) {
            secondPlayer.release();
            secondPlayer = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow only finishes the activity, and the players are then released in onDestroy.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

}

/*
 * Lets the user pick and save a slice of an audio file. onCreate wires the views, builds the save
 * dialog once and starts LoadTask on the path from the "key" extra behind a cancellable progress
 * dialog. When loading succeeds, the selection covers the whole file and the marker callbacks
 * start working. Marker callbacks turn pixel movement into frames through the waveform, and
 * moveMarker clamps the result. Play runs a MediaPlayer from the start marker's time, and the
 * stopAtEnd runnable pauses it at the end marker's time. Save checks the name, has audioFile write
 * the selected frames, then inserts a MediaStore row.
 */
package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.AudioFile2;
import com.BaseActivity;
import com.FontHelper;
import com.MediaUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The cutter's editor. Opens the file under the extra "key" with the reader AudioFile2 picks by
 * its extension, draws its frame gains with a start and an end marker (frames startFrame to
 * endFrame, end exclusive), plays that selection and saves it as a new file of the same format in
 * Mp3Studio/My Creation/TrimmedSong, registered in MediaStore.
 */
public class RingdroidEditActivity extends BaseActivity implements MarkerView.MarkerListener {

    /**
     * Null until LoadTask succeeds; the save button, onPlay and updateDisplay all check for null
     * before using it.
     */
    public AudioFile2 audioFile;
    public String path;
    public WaveformView waveform;
    public MarkerView startMarker;
    public MarkerView endMarker;
    public TextView startText;
    public TextView endText;
    public TextView infoText;
    public ImageButton playButton;
    /**
     * moveMarker keeps 0 <= startFrame <= endFrame <= getNumFrames(), so the markers can meet but
     * never cross.
     */
    public int startFrame;
    public int endFrame;
    public MediaPlayer player;
    public Dialog saveDialog;
    private EditText fileNameEdit;
    private TextView errorTextView;
    private Spinner ringtoneTypeSpinner;
    private ProgressDialog progressDialog;
    /**
     * Set before the load starts and cleared by cancel or onDestroy. The background read checks it
     * through its progress callback, and onPostExecute checks it before using the result.
     */
    private boolean loading;
    /**
     * Stored on press so that each drag event measures its offset from where the press began.
     */
    private float touchStartX;
    private int touchStartFrame;
    /**
     * The end time is fixed when playback starts; stopAtEnd compares the player's position with
     * it.
     */
    private int playEndMs;
    /**
     * Bound to the main looper, so stopAtEnd runs on the UI thread alongside the player and button
     * updates.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringdroid_edit);
        waveform = (WaveformView) findViewById(R.id.waveform);
        startMarker = (MarkerView) findViewById(R.id.startmarker);
        endMarker = (MarkerView) findViewById(R.id.endmarker);
        startText = (TextView) findViewById(R.id.starttext);
        endText = (TextView) findViewById(R.id.endtext);
        infoText = (TextView) findViewById(R.id.info);
        playButton = (ImageButton) findViewById(R.id.play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlay();
            }
        });
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before loading finishes there is nothing to process, and frameToMs would fail on
                // a null audioFile.
                if (audioFile != null) {
                    saveDialog.show();
                }
            }
        });
        // the markers sit on the waveform's pixels, which are known only after layout
        waveform.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                updateDisplay();
            }
        });
        initSaveDialog();
        path = getIntent().getStringExtra("key");

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle("Loading...");
        progressDialog.setCancelable(true);
        // Cancelling clears loading. The reader's progress callback then returns false to stop the
        // read, and any late result is dropped; the editor closes.
        progressDialog.setOnCancelListener(dialog -> {
            loading = false;
            finish();
        });
        progressDialog.show();
        // Set before execute, so the first progress callback already returns true.
        loading = true;
        new LoadTask().execute(path);
    }

    /** Reads the file off the main thread; the progress listener's false stops the read. */
    private class LoadTask extends AsyncTask<String, Integer, AudioFile2> {
        @Override
        protected AudioFile2 doInBackground(String... paths) {
            try {
                // The fraction is scaled to a percent for the horizontal dialog, whose maximum
                // defaults to 100; for example, 0.42 shows as 42.
                return AudioFile2.open(paths[0], fraction -> {
                    publishProgress((int) (fraction * 100));
                    return loading;
                });
            } catch (Exception e) {
                // Any failure while reading becomes null, which onPostExecute reports as a file
                // that cannot be opened.
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... percent) {
            progressDialog.setProgress(percent[0]);
        }

        @Override
        protected void onPostExecute(AudioFile2 file) {
            // A cancelled or destroyed load leaves the activity finishing, so the result is not
            // shown.
            if (!loading) {
                return;
            }
            loading = false;
            progressDialog.dismiss();
            // A file with zero frames is rejected the same way as a read failure, since there
            // would be nothing to select.
            if (file == null || file.getNumFrames() == 0) {
                Toast.makeText(RingdroidEditActivity.this, "This file cannot be opened", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            audioFile = file;
            startFrame = 0;
            endFrame = file.getNumFrames();
            waveform.setGains(file.getFrameGains());
            // The length shown is formatTime(endFrame), which at this point is the whole file's
            // duration.
            infoText.setText(String.format(Locale.US, "%s, %d Hz, %d kbps, %s", file.getFiletype(), file.getSampleRate(),
                    file.getAvgBitrateKbps(), formatTime(endFrame)));
            // Listeners are attached only after audioFile is set, so the marker callbacks never
            // see a null file.
            startMarker.setListener(RingdroidEditActivity.this);
            endMarker.setListener(RingdroidEditActivity.this);
            startMarker.setVisibility(View.VISIBLE);
            endMarker.setVisibility(View.VISIBLE);
            updateDisplay();
        }
    }

    /**
     * Converts frames to milliseconds: frames × samples per frame × 1000 / sample rate, widened to
     * long before multiplying so long files don't overflow int. For example, frame 100 at 1152
     * samples per frame and 44100 Hz gives 115200000 / 44100 = 2612 ms, truncated.
     */
    private int frameToMs(int frame) {
        return (int) ((long) frame * audioFile.getSamplesPerFrame() * 1000 / audioFile.getSampleRate());
    }

    /**
     * Formats as minutes, then seconds with hundredths. For example, 2612 ms gives "00:02.61" and
     * 125340 ms gives "02:05.34".
     */
    private String formatTime(int frame) {
        int ms = frameToMs(frame);
        return String.format(Locale.US, "%02d:%05.2f", ms / 60000, (ms % 60000) / 1000.0);
    }

    /**
     * Moves the selection and centres each marker on its frame's pixel by subtracting half the
     * marker's width. It runs after loading, after each marker move, on layout changes and on key
     * reset.
     */
    private void updateDisplay() {
        if (audioFile == null) {
            return;
        }
        waveform.setSelection(startFrame, endFrame);
        startMarker.setTranslationX(waveform.frameToPixel(startFrame) - startMarker.getWidth() / 2f);
        endMarker.setTranslationX(waveform.frameToPixel(endFrame) - endMarker.getWidth() / 2f);
        startText.setText(formatTime(startFrame));
        endText.setText(formatTime(endFrame));
    }

    /** Puts a marker on a frame, the start no later than the end and both within the file. */
    private void moveMarker(MarkerView marker, int frame) {
        if (marker == startMarker) {
            // The start is clamped to 0..endFrame. For example, with endFrame 500, dragging the
            // start to 620 leaves it at 500.
            startFrame = Math.max(0, Math.min(frame, endFrame));
        } else {
            // The end is clamped to startFrame..getNumFrames(), so it can shrink to an empty
            // selection but not past the start.
            endFrame = Math.max(startFrame, Math.min(frame, audioFile.getNumFrames()));
        }
        updateDisplay();
    }

    private int markerFrame(MarkerView marker) {
        return marker == startMarker ? startFrame : endFrame;
    }

    /**
     * Records where the touch began and the frame the marker held then, which onMarkerDrag
     * measures from.
     */
    @Override
    public void onMarkerPress(MarkerView marker, float x) {
        touchStartX = x;
        touchStartFrame = markerFrame(marker);
    }

    @Override
    public void onMarkerDrag(MarkerView marker, float x) {
        // The offset is taken from the press point, not the previous drag event, so rounding in
        // pixelsToFrames does not build up over a long drag.
        moveMarker(marker, touchStartFrame + waveform.pixelsToFrames(x - touchStartX));
    }

    @Override
    public void onMarkerRelease(MarkerView marker) {
    }

    /** A key step moves a marker by that many pixels, and by no less than that many frames. */
    @Override
    public void onMarkerLeft(MarkerView marker, int step) {
        // For example, with a step of 5: if 5 pixels span 2 frames the marker moves 5 frames, and
        // if they span 40 frames it moves 40.
        moveMarker(marker, markerFrame(marker) - Math.max(step, waveform.pixelsToFrames(step)));
    }

    @Override
    public void onMarkerRight(MarkerView marker, int step) {
        moveMarker(marker, markerFrame(marker) + Math.max(step, waveform.pixelsToFrames(step)));
    }

    @Override
    public void onMarkerCenter(MarkerView marker) {
    }

    @Override
    public void onMarkerFocus(MarkerView marker) {
    }

    @Override
    public void onKeyReset() {
        updateDisplay();
    }

    @Override
    public void onDrawMarkers() {
    }

    /** Plays from the start marker and stops at the end marker; a second press pauses. */
    private void onPlay() {
        if (audioFile == null) {
            return;
        }
        if (player != null && player.isPlaying()) {
            pausePlayback();
            return;
        }
        try {
            // The player is created and prepared once, on the first press, then reused. prepare
            // runs synchronously on the main thread.
            if (player == null) {
                player = new MediaPlayer();
                player.setDataSource(path);
                player.prepare();
            }
        } catch (Exception e) {
            // Dropping the half-built player lets the next press try again from scratch.
            player = null;
            Toast.makeText(this, R.string.message_play_error_not_found, Toast.LENGTH_SHORT).show();
            return;
        }
        int startMs = frameToMs(startFrame);
        // Changing the end marker during playback does not change where this playback stops.
        playEndMs = frameToMs(endFrame);
        player.seekTo(startMs);
        player.start();
        playButton.setImageResource(R.drawable.ic_pause);
        // The first check is scheduled for the selection's length; stopAtEnd reschedules itself if
        // the player has fallen behind.
        handler.postDelayed(stopAtEnd, playEndMs - startMs);
    }

    /**
     * Pauses once the position reaches playEndMs or the player has stopped on its own. Otherwise
     * it waits the remaining milliseconds; for example, at 9000 ms with an end of 9400 ms it
     * checks again in 400 ms.
     */
    private final Runnable stopAtEnd = new Runnable() {
        @Override
        public void run() {
            int position = player.getCurrentPosition();
            if (position >= playEndMs || !player.isPlaying()) {
                pausePlayback();
            } else {
                handler.postDelayed(this, playEndMs - position);
            }
        }
    };

    private void pausePlayback() {
        // The pending check is removed first, so an old stopAtEnd cannot pause a later playback
        // early.
        handler.removeCallbacks(stopAtEnd);
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        playButton.setImageResource(R.drawable.ic_play);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen pauses playback and cancels the pending end check.
        pausePlayback();
    }

    @Override
    protected void onDestroy() {
        // Clearing loading stops a running read through its progress callback, and makes
        // onPostExecute ignore a result that arrives late.
        loading = false;
        progressDialog.dismiss();
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    /**
     * As MergeMp3's save dialog: the four type strings are added in the order that
     * saveToMediaStore maps by position.
     */
    private void initSaveDialog() {
        saveDialog = new Dialog(this, R.style.WideDialog);
        saveDialog.setContentView(R.layout.file_savedialog);
        fileNameEdit = (EditText) saveDialog.findViewById(R.id.filename);
        TextView saveDialogTitle = (TextView) saveDialog.findViewById(R.id.appsaveDialogtitle);
        ringtoneTypeSpinner = (Spinner) saveDialog.findViewById(R.id.ringtone_type);
        errorTextView = (TextView) saveDialog.findViewById(R.id.mp3CutnameError);
        Button saveButton = (Button) saveDialog.findViewById(R.id.save);
        Button cancelButton = (Button) saveDialog.findViewById(R.id.cancel);
        FontHelper.applyFont(fileNameEdit, "Raleway-Regular.ttf");
        FontHelper.applyFont(errorTextView, "Raleway-Regular.ttf");
        FontHelper.applyFont(saveDialogTitle, "Raleway-SemiBold.ttf");
        FontHelper.applyFont(saveButton, "Raleway-SemiBold.ttf");
        FontHelper.applyFont(cancelButton, "Raleway-SemiBold.ttf");
        FontHelper.bindErrorView(fileNameEdit, errorTextView);

        List<String> types = new ArrayList<>();
        types.add(getResources().getString(R.string.type_music));
        types.add(getResources().getString(R.string.type_alarm));
        types.add(getResources().getString(R.string.type_notification));
        types.add(getResources().getString(R.string.type_ringtone));
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_default_view, types) {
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

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndSave();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDialog.dismiss();
            }
        });
    }

    /** The name rules of MergeMp3: trimmed, not empty, letters, digits, '_', ' ' and '-' only. */
    private void validateAndSave() {
        String fileName = fileNameEdit.getText().toString().trim();
        if (fileName.length() == 0) {
            errorTextView.setText("* Name Required");
            fileNameEdit.requestFocus();
        } else if (!fileName.matches("^[a-zA-Z0-9_ -]*$")) {
            errorTextView.setText(" * Special character not allowed.");
            fileNameEdit.requestFocus();
        } else {
            // The extension keeps its dot and is lowercased; for example, "/music/Song.MP3" gives
            // ".mp3". It selects both the output name and the MIME type.
            String extension = path.substring(path.lastIndexOf('.')).toLowerCase(Locale.US);
            File outFile = new File(buildOutputPath(fileName, extension));
            try {
                // Writes frames startFrame up to endFrame - 1. On an IOException the dialog stays
                // open and nothing is added to MediaStore.
                audioFile.process(outFile, startFrame, endFrame);
            } catch (IOException e) {
                Toast.makeText(this, " Could not save the file ", Toast.LENGTH_LONG).show();
                return;
            }
            saveToMediaStore(outFile.getAbsolutePath(), fileName, extension);
        }
    }

    /**
     * The spinner position picks the one MediaStore flag to set: 0 music, 1 alarm, 2 notification,
     * 3 ringtone, in the order initSaveDialog adds them.
     */
    private void saveToMediaStore(String outputName, String displayName, String extension) {
        ContentValues values = new ContentValues();
        long current = System.currentTimeMillis();
        // Any extension other than .wav, .amr or .m4a is recorded as audio/mpeg.
        String mimeType = extension.equals(".wav") ? "audio/x-wav" : extension.equals(".amr") ? "audio/amr"
                : extension.equals(".m4a") ? "audio/mp4" : "audio/mpeg";

        values.put(MediaStore.MediaColumns.TITLE, displayName);
        // MediaStore's DATE_ADDED is in seconds, hence the division of the millisecond clock by
        // 1000.
        values.put(MediaStore.MediaColumns.DATE_ADDED, (int) (current / 1000));
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.DATA, outputName);
        int type = ringtoneTypeSpinner.getSelectedItemPosition();
        // Any position past 2 falls through to IS_RINGTONE.
        values.put(type == 0 ? MediaStore.Audio.Media.IS_MUSIC : type == 1 ? MediaStore.Audio.Media.IS_ALARM
                : type == 2 ? MediaStore.Audio.Media.IS_NOTIFICATION : MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.ARTIST, getResources().getString(R.string.app_name));
        // The selection's length in milliseconds, as the difference of two truncated frameToMs
        // values.
        values.put(MediaStore.Audio.Media.DURATION, frameToMs(endFrame) - frameToMs(startFrame));
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // The scan request carries the URI returned by the insert.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        Toast.makeText(this, " Successfully Saved ", Toast.LENGTH_LONG).show();
        MediaUtils.refresh(this);
        // Clearing the name means the next save starts with an empty field.
        fileNameEdit.setText("");
        saveDialog.dismiss();
    }

    /**
     * As MergeMp3's: <external storage>/Mp3Studio/My Creation/TrimmedSong, only the letters and
     * digits of the name.
     */
    private String buildOutputPath(CharSequence name, String extension) {
        // The output directories are created on first use if they are missing.
        File baseDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Mp3Studio", "My Creation/TrimmedSong");
        if (!baseDir.exists()) {
            baseDir.mkdirs();
        }
        String safeName = "";
        // Drops everything that is not a letter or digit, including the space, '_' and '-' that
        // validation allowed; for example, "My Song-1" becomes "MySong1".
        for (int i = 0; i < name.length(); i++) {
            if (Character.isLetterOrDigit(name.charAt(i))) {
                safeName = safeName + name.charAt(i);
            }
        }
        return new File(baseDir, safeName + extension).getAbsolutePath();
    }
}

/*
 * Builds one mix from the songs passed in the intent and then shows it. onCreate reads the song
 * list and the file name, and loadItems looks up each song's MIME type before starting
 * ConvertTask, which puts a usable copy of every song in the temp directory. If that succeeds,
 * mergeFile starts MergeTask. MergeTask joins the copies with MergeEngine, or takes a single copy
 * as it is, writes the result as an .acc file in the output directory, and sets outputPath and
 * mixDuration. showMix then fills the text views, adds a MediaStore row and wires PlayButton to a
 * MediaPlayer. The progress dialog opened in loadItems is dismissed only by ConvertTask on failure
 * or by MergeTask when it ends.
 */
package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.AccWriter;
import com.AudioConverter;
import com.BaseActivity;
import com.FontHelper;
import com.HashUtil;
import com.MergeEngine;
import com.TrackItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class MixingActivity extends BaseActivity{

    public Button playButton;
    public TextView nameText,artistText,typeText,durationText;

    /**
     * Set by MergeTask only after the writer succeeds; showMix, saveToMediaStore and the play
     * listener all read it afterwards.
     */
    public String outputPath;
    /**
     * Songs from the MixerList extra; their order decides the order of items and so of the merge.
     */
    public ArrayList<Song> mixerList;
    /**
     * One TrackItem per song in mixerList, in the same order; ConvertTask rewrites each path to
     * its temp copy.
     */
    public ArrayList<TrackItem> items;
    /**
     * LinkedHashSet keeps the order of mixerList, so the merge order and the merged-file hash
     * follow the order in which the songs were picked.
     */
    public Set<TrackItem> validItems = new LinkedHashSet<>();
    public IOException readError, writeError;
    public Toolbar toolbar;
    public String fileName;
    public ProgressDialog loadingDialog;
    /**
     * Created on the first tap of PlayButton after showMix and released in onDestroy.
     */
    public MediaPlayer player;
    /** The mix's length in ms, from the size of its PCM. */
    public long mixDuration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mixing);
        // Both extras must be present: loadItems iterates mixerList and mergeFile calls
        // fileName.length(), so a missing extra ends in a NullPointerException.
        mixerList = getIntent().getParcelableArrayListExtra("MixerList");
        fileName=getIntent().getExtras().getString("FileName");
        toolbar = this.findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("Mp3 Mixer");
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
        }
        playButton = findViewById(R.id.PlayButton);
        nameText = findViewById(R.id.songName);
        artistText = findViewById(R.id.songartist);
        typeText = findViewById(R.id.songtypeformate);
        durationText = findViewById(R.id.songduration);

        FontHelper.applyFont(playButton, "Raleway-SemiBold.ttf");
        FontHelper.applyFont(nameText, "Raleway-SemiBold.ttf");
        FontHelper.applyFont(artistText, "Raleway-Regular.ttf");
        FontHelper.applyFont(durationText, "Raleway-Regular.ttf");
        FontHelper.applyFont(typeText, "Raleway-Regular.ttf");

        // Called last, once the views are found, because the task chain it starts ends by writing
        // into those views.
        loadItems();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a mix that was never played; setting null afterwards stops a
        // second release of the same player.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar's up arrow goes through onBackPressed, so up and back leave this screen the
        // same way.
        if(item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The super call finishes this screen, then StartActivity is started with
        // FLAG_ACTIVITY_CLEAR_TOP, which removes any activities above an existing StartActivity in
        // the task.
        startActivity(new Intent(this,StartActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

    }

    public final void loadItems()
    {
        // Indeterminate and not cancelable, with an empty title and message, so the user cannot
        // dismiss it while both background tasks run.
        loadingDialog = ProgressDialog.show(MixingActivity.this,"","",true,false,null);
        items = new ArrayList<>();
        // Copies id, mediaId and path from each Song: songId later feeds the merged-file hash,
        // mediaId the ids list in MergeTask and path the conversion.
        for (int i = 0; i < mixerList.size(); i++) {
            Song song =mixerList.get(i);
            TrackItem item = new TrackItem();
            item.songId = song.getId();
            song.getTitle();
            song.getArtist();
            item.mediaId=song.getMediaId();
            song.getTitle();
            item.path = song.getPath();
            // below line is used for query song mime type
            item.mimeType=queryMimeType(song);
            items.add(item);

        }
        // Conversion runs off the main thread; the chain continues from ConvertTask.onPostExecute.
        new ConvertTask().execute();
    }


    /**
     * For each item, this either copies a WMA file minus its first 44 bytes or converts the file
     * with AudioConverter into the temp directory. It returns false when a conversion fails, and
     * then no merge runs.
     */
    public class ConvertTask extends AsyncTask<Void, Double, Boolean>
    {
        /**
         * Processes items in list order and returns at the first conversion that throws, so later
         * items are neither converted nor added to validItems.
         */
        public Boolean doInBackground(Void... params) {
            // Both branches below write their temp files into tempDir.
            new File(MyApplication.tempDir).mkdirs();
            for (int i = 0; i < items.size(); i++) {
                TrackItem item = items.get(i);
                // The temp file is named by HashUtil.hash of the source path rather than by the
                // item's position in the list.
                String output = MyApplication.tempDir + "/" + HashUtil.hash(item.path);
                File file = new File(output);
                // Matches any MIME type containing "x-ms-wma". item.path moves to the temp copy
                // once the copy is written; if it fails, the merge reads the source path.
                if(item.mimeType.contains("x-ms-wma"))
                {
                    int count = 0;
                    byte[] buf = new byte[1024];
                    FileInputStream inStream = null;
                    FileOutputStream outStream = null;

                    try {
                            inStream = new FileInputStream(new File(item.path));
                            try {
                                outStream = new FileOutputStream(file);

                                // skip the 44-byte header
                                inStream.read(new byte[44]);

                                // Copies the rest in 1024-byte chunks; count is the number of
                                // bytes just read, so a final partial chunk is written at its true
                                // length.
                                while ((count = inStream.read(buf)) != -1) {
                                    outStream.write(buf, 0, count);
                                }

                                try {
                                    inStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                outStream.close();
                                // Reached only when the copy loop and outStream.close finished
                                // without an exception.
                                item.path = output;
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                inStream.close();
                                if (outStream != null) {
                                    outStream.close();
                                }
                            } catch (IOException e) {
                                readError = e;
                                readError.printStackTrace();
                                try {
                                    inStream.close();
                                    outStream.close();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            //Check to see if the Streams were opened before attempting to close them.
                            if (inStream != null) {
                                try {
                                    inStream.close();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                            }
                            if (outStream != null) {
                                try {
                                    outStream.close();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        } catch (IOException e) {
                            writeError = e;
                            writeError.printStackTrace();
                            //Check to see if the Streams were opened before attempting to close them.
                            if (inStream != null) {
                                try {
                                    inStream.close();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                            }
                            if (outStream != null) {
                                try {
                                    outStream.close();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    validItems.add(item);
                }
                else {
                    // Every type that does not contain x-ms-wma goes through AudioConverter,
                    // including the empty string returned when the MediaStore query finds no row.
                    AudioConverter converter = AudioConverter.create(item.path);

                    try {
                        // The path is switched to the temp file before converting; if convert
                        // throws, the task returns false at once and no merge runs.
                        item.path = output;
                        converter.convert(output);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                // This runs for both branches, so WMA items are added a second time and the set
                // keeps one entry. WMA items are added even when the copy failed.
                validItems.add(item);
            }
            return true;
        }

        /**
         * Runs on the main thread. On success the dialog stays up, because MergeTask's
         * onPostExecute is what dismisses it.
         */
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result)
                mergeFile();
            else {
                loadingDialog.dismiss();
                Toast.makeText(MixingActivity.this, "Mixing failed", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public final void mergeFile()
    {
        // An empty name starts no merge.
        if(fileName.length()!=0)
        {

            startMerge(fileName);
        }
    }

    public final void startMerge(String mixName){

        // Both directories are created if absent before MergeTask runs: the temp dir holds the
        // merged file and the output dir holds the .acc file.
        File root = new File(MyApplication.tempDir);
        if (!root.exists())
            root.mkdirs();
        File file = new File(MyApplication.outputDir);
        if (!file.exists())
            file.mkdirs();
        new MergeTask(mixName).execute();
    }

    public class MergeTask extends AsyncTask<Void, Double, Boolean>
    {
        public String mixName;
        /**
         * mediaIds of the merged items in merge order; filled only when more than one item is
         * merged, then sorted in sortDescending.
         */
        public ArrayList<Long> ids = new ArrayList<Long>();

        public MergeTask(String mixName)
        {
            this.mixName=mixName;

        }

        public Boolean doInBackground(Void... params)
        {
            String input;
            // A single item needs no merge: its converted or copied file goes straight to the
            // writer, and ids stays empty.
            if (validItems.size() == 1) {
                TrackItem item = validItems.iterator().next();
                input = item.path;
            } else {
                input = null;
                int i = 0;
                File files[] = new File[validItems.size()];
                StringBuilder sb = new StringBuilder();
                // songIds are appended without a separator, so ids 12 then 7 give the string 127,
                // whose hash names the merged file.
                for (TrackItem item : validItems) {
                    files[i++] = new File(item.path);
                    sb.append(item.songId);
                    ids.add(item.mediaId);
                }
                String mergedPath = MyApplication.tempDir + "/" + HashUtil.hash(sb.toString());

                try {
                    MergeEngine engine = MergeEngine.getInstance();
                    // The sink opens its stream in an instance initializer. A
                    // FileNotFoundException for mergedPath is therefore thrown here and caught
                    // below, which fails the task.
                    engine.setSink(new MergeEngine.Sink() {
                        FileOutputStream stream;

                        {
                            stream = new FileOutputStream(mergedPath);
                        }

                        @Override
                        public void write(byte[] data) throws IOException {
                            stream.write(data);
                        }

                        @Override
                        public void finish() {
                            // finish and fail close the stream the same way, and fail ignores its
                            // code.
                            try {
                                if (stream != null) {
                                    stream.close();
                                }
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }

                        @Override
                        public void fail(int code) {
                            try {
                                if (stream != null) {
                                    stream.close();
                                }
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                    });

                    engine.merge(files);
                    // This is reached only if merge returns without throwing; otherwise the task
                    // fails.
                    input = mergedPath;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return false;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            // input is either the single item's temp path or mergedPath.
            AccWriter writer = AccWriter.create(input);
            // For example, the mix name party gives outputDir/party.acc.
            String output = MyApplication.outputDir +"/"+this.mixName+".acc";
           // Any Throwable from the writer fails the task before outputPath is set.
           try {
                writer.write(output);
            } catch (Throwable e) {
                e.printStackTrace();
                return false;
            }
            outputPath = output;
            File outputFile = new File(outputPath);
            if (input != null) {
                // Multiplying by 1000 before dividing keeps millisecond precision. With
                // SAMPLE_RATE 44100 and CHANNELS 2 the divisor is 176400, so a 1,764,000-byte
                // input gives 10000 ms.
                mixDuration = new File(input).length() * 1000
                        / (AudioConverter.SAMPLE_RATE * AudioConverter.CHANNELS * 2);
            }

            // Sorts ids from largest to smallest in place; no file is touched.
            MixingActivity.this.sortDescending(outputFile,mixName,ids,outputPath);

            // Success means a non-empty output file; File.length() is 0 when the file does not
            // exist.
            return outputFile.length() > 0;
        }

        public void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            // Dismissed on both outcomes, closing the dialog opened in loadItems.
            loadingDialog.dismiss();
            if (result) {
                showMix(mixName);
            } else {
                Toast.makeText(MixingActivity.this, "Mixing failed", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** Shows the written mix, lets PlayButton play it and gives it its MediaStore row. */
    public final void showMix(String mixName) {
        String artist = getResources().getString(R.string.app_name);
        nameText.setText(mixName);
        artistText.setText(artist);
        // Takes the text after the last dot of outputPath, which is acc for every path built in
        // MergeTask.
        typeText.setText(outputPath.substring(outputPath.lastIndexOf(".") + 1));
        // Whole seconds, truncated: 95,400 ms gives 95 s and shows 01:35. Minutes are not capped,
        // so 3,700 s shows 61:40.
        long seconds = mixDuration / 1000;
        durationText.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
        saveToMediaStore(outputPath, mixName, artist);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The player is created and prepared synchronously on the first tap only; later
                // taps reuse it to toggle playback.
                if (player == null) {
                    player = new MediaPlayer();
                    try {
                        player.setDataSource(outputPath);
                        player.prepare();
                    } catch (IOException e) {
                        // Released and reset to null so that the next tap builds and prepares a
                        // new player.
                        player.release();
                        player = null;
                        Toast.makeText(MixingActivity.this, "Cannot play the mix", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // The label always names the action the next tap will take.
                if (player.isPlaying()) {
                    player.pause();
                    playButton.setText("Play");
                } else {
                    player.start();
                    playButton.setText("Pause");
                }
            }
        });
    }

    /** Registers the mix as MergeMp3 registers a merge, so that Saved Files lists it. */
    public final void saveToMediaStore(String path, String title, String artist) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        // DATE_ADDED is in seconds since the epoch, hence the division by 1000.
        values.put(MediaStore.MediaColumns.DATE_ADDED, (int) (System.currentTimeMillis() / 1000));
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/aac");
        values.put(MediaStore.MediaColumns.DATA, path);
        // The type picked in the preview's save dialog: 0 music, 1 alarm, 2 notification, 3 ringtone.
        int type = getIntent().getIntExtra("RingtoneType", 0);
        // Only one flag is set to true; any value other than 0, 1 or 2 marks the file as a
        // ringtone.
        values.put(type == 0 ? MediaStore.Audio.Media.IS_MUSIC : type == 1 ? MediaStore.Audio.Media.IS_ALARM
                : type == 2 ? MediaStore.Audio.Media.IS_NOTIFICATION : MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        // Stores the millisecond length that MergeTask computed before showMix ran.
        values.put(MediaStore.Audio.Media.DURATION, mixDuration);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
    }

    public final void sortDescending(File output, String mixName, ArrayList<Long> ids, String outputPath) {
        // Comparing t1 to aLong reverses the natural order, so [3, 9, 5] becomes [9, 5, 3].
        Collections.sort(ids, new Comparator<Long>() {
            @Override
            public int compare(Long aLong, Long t1) {

                return t1.compareTo(aLong);

            }
        });
    }


    // to query and get music type
    public final String queryMimeType(Song song) {
        // Selects the rows whose _ID equals the song's id, written as a quoted literal in the
        // selection.
        String condition = MediaStore.Audio.Media._ID + " == '" + song.getId() + "'";
        // below line is used for query mime type
        Cursor cursor = getContentResolver()
                .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Audio.Media.MIME_TYPE}, condition, null, null); //get mime types
        String selectedMimeType = "";
        // If several rows match, the last one wins; if none match, the empty string is returned,
        // and it never contains x-ms-wma.
        while (cursor.moveToNext()) {
            selectedMimeType = cursor.getString(0);
        }
        cursor.close();
        return selectedMimeType;
    }

}

/*
 * Builds MP3, WAV, AMR and M4A files byte by byte, writes them to emulated external storage and
 * opens the editor on each with the path in its intent. Each test then checks the gains, sample
 * rate and marker times the editor reports. Background tasks run inline, and the main looper is
 * idled after each step so posted work lands before the assertions. Later tests move the markers
 * by touch and arrow keys, save the selection, check the bytes, the MediaStore row and the Saved
 * Files list, and play the selection on a shadowed MediaPlayer.
 */
package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/** The cutter's editor, opened as Mp3Cutter opens it: with the song's path under "key". */
@RunWith(RobolectricTestRunner.class)
public class RingdroidEditActivityTest {
    /**
     * One gain per frame for 40 frames, each 100 plus (i * 37) mod 90, so values run from 100 to
     * 189 and mix odd and even; in mp3 the parity decides padding, e.g. i = 1 gives 137 (padded)
     * and i = 2 gives 174.
     */
    static final int[] GAINS = new int[40];

    static {
        for (int i = 0; i < GAINS.length; i++) {
            GAINS[i] = 100 + (i * 37) % 90;
        }
    }

    @Before
    public void setUp() {
        TestHost.install();
        // AsyncTask work runs at once on the calling thread, so loading and saving finish inside
        // the call that starts them; anything they post back runs when a helper idles the main
        // looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Writes the low count bits of value, most significant first, from bit offset bit, where bit 0
     * is the top bit of b[0]; it only ORs, so the target bits must be zero. For example put(b, 71,
     * 8, 5) sets bits 76 and 78, masks 0x08 and 0x02 of b[9].
     */
    static void put(byte[] b, int bit, int count, int value) {
        for (int i = 0; i < count; i++) {
            if ((value >> (count - 1 - i) & 1) != 0) {
                b[(bit + i) >> 3] |= 0x80 >> ((bit + i) & 7);
            }
        }
    }

    /** MPEG-1 Layer III, mono, 44100 Hz, 128 kbps, padded when the gain is odd; granule gains g/2 and g. */
    static byte[] mp3(int[] gains) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int g : gains) {
            // A frame is 417 bytes plus one padding byte when g is odd, matching the flag set two
            // lines below; all bytes past the header stay zero except the two gain fields.
            byte[] f = new byte[417 + (g & 1)];
            f[0] = (byte) 0xff;
            f[1] = (byte) 0xfb;
            f[2] = (byte) (0x90 | (g & 1) << 1);
            f[3] = (byte) 0xc0;
            // For gain 137 this stores 68 at bit 71 and 137 at bit 130, and the opening test
            // expects the editor to report 137 for that frame.
            put(f, 71, 8, g / 2);
            put(f, 130, 8, g);
            out.write(f, 0, f.length);
        }
        return out.toByteArray();
    }

    /** 16-bit mono 8000 Hz PCM, 1024-sample frames peaking at the gains (the last 300 samples short), a LIST chunk of odd size first. */
    static byte[] wav(int[] gains) {
        // 40 * 1024 - 300 = 40660 samples, so the last frame holds only 724 and the file is 56 +
        // 81320 bytes.
        int samples = gains.length * 1024 - 300;
        byte[] b = new byte[56 + samples * 2];
        System.arraycopy("RIFF....WAVEfmt ".getBytes(), 0, b, 0, 16);
        le(b, 16, 16, 4);
        le(b, 20, 1, 2);
        le(b, 22, 1, 2);
        le(b, 24, 8000, 4);
        le(b, 28, 16000, 4);
        le(b, 32, 2, 2);
        le(b, 34, 16, 2);
        System.arraycopy("LIST".getBytes(), 0, b, 36, 4);
        // The LIST body takes bytes 44 to 46, and RIFF pads an odd chunk to even length, so byte
        // 47 is padding and the data chunk begins at 48.
        le(b, 40, 3, 4);
        System.arraycopy("data".getBytes(), 0, b, 48, 4);
        le(b, 52, samples * 2, 4);
        for (int i = 0; i < samples; i++) {
            int g = gains[i / 1024];
            // Sample 5 of each frame is -g and the rest g / 2, so each frame's largest magnitude
            // is g and negative; frame 1 holds 68 everywhere except -137 at sample 1029.
            le(b, 56 + 2 * i, i % 1024 == 5 ? -g : g / 2, 2);
        }
        return b;
    }

    /**
     * Little-endian low count bytes; negatives come out in two's complement, so -137 in two bytes
     * is 0x77, 0xFF.
     */
    static void le(byte[] b, int at, int value, int count) {
        for (int i = 0; i < count; i++) {
            b[at + i] = (byte) (value >> (8 * i));
        }
    }

    static File write(String name, byte[] bytes) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "Music/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /**
     * setup() runs create, start and resume with the path under "key"; idling afterwards lets the
     * load's posted work finish before the caller reads the waveform.
     */
    static RingdroidEditActivity open(File file) {
        RingdroidEditActivity a = Robolectric.buildActivity(RingdroidEditActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RingdroidEditActivity.class)
                        .putExtra("key", file.getAbsolutePath())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void openingShowsTheWaveformOfEachFormat() throws IOException {
        RingdroidEditActivity a = open(write("song.mp3", mp3(GAINS)));
        assertArrayEquals(GAINS, a.waveform.gains);
        assertEquals(40, a.audioFile.getNumFrames());
        assertEquals(44100, a.audioFile.getSampleRate());
        assertEquals(View.VISIBLE, a.endMarker.getVisibility());
        assertEquals("00:00.00", a.startText.getText().toString());
        assertEquals("00:01.04", a.endText.getText().toString()); // 40 * 1152 / 44100 s
        // The end marker starts centred on the waveform's right edge: translation plus half its
        // width equals the waveform width.
        assertEquals(a.waveform.getWidth(), (int) (a.endMarker.getTranslationX() + a.endMarker.getWidth() / 2f));

        a = open(write("song.wav", wav(GAINS)));
        assertArrayEquals(GAINS, a.waveform.gains);
        assertEquals(8000, a.audioFile.getSampleRate());

        a = open(write("voice.amr", AudioFileTest.amr(7, 7, 8, 0, 15, 7)));
        assertArrayEquals(new int[]{1, 1, 0, 1, 0, 1}, a.waveform.gains);
        assertEquals(8000, a.audioFile.getSampleRate());

        a = open(write("song.m4a", AudioFileTest.m4a(GAINS)));
        assertArrayEquals(GAINS, a.waveform.gains);
        assertEquals(44100, a.audioFile.getSampleRate());

        // A hundred zero bytes named .txt are refused with a toast, and the editor finishes rather
        // than staying open.
        a = open(write("notes.txt", new byte[100]));
        assertEquals("This file cannot be opened", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    /**
     * Down at (50, 5), a move of dx pixels along x, then up, all with one timestamp; select relies
     * on the marker following dx.
     */
    private static void drag(View marker, float dx) {
        long t = SystemClock.uptimeMillis();
        marker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
        marker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50 + dx, 5, 0));
        marker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50 + dx, 5, 0));
    }

    private static void key(View marker, int code) {
        marker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        marker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** Start on frame 10 (dragged), end on frame 30 (dragged to 32, then two keys left). */
    private static void select(RingdroidEditActivity a) {
        // Pixels per frame over 40 frames: start goes 10 frames in, end from 40 back 8 to 32, and
        // two left presses bring it to 30. Then 10 * 1152 / 44100 = 0.2612 s shows as 00:00.26 and
        // 30 * 1152 / 44100 = 0.7837 s as 00:00.78.
        float frame = a.waveform.getWidth() / 40f;
        drag(a.startMarker, 10 * frame);
        drag(a.endMarker, -8 * frame);
        key(a.endMarker, KeyEvent.KEYCODE_DPAD_LEFT);
        key(a.endMarker, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("00:00.26", a.startText.getText().toString());
        assertEquals("00:00.78", a.endText.getText().toString());
    }

    /**
     * Opens the dialog from the editor's save button, types the name, presses the dialog's save
     * and idles so the write completes; the returned error view stays usable because a refused
     * name keeps the dialog open.
     */
    private static TextView saveAs(RingdroidEditActivity a, String name) {
        a.findViewById(R.id.save).performClick();
        ((EditText) a.saveDialog.findViewById(R.id.filename)).setText(name);
        a.saveDialog.findViewById(R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return a.saveDialog.findViewById(R.id.mp3CutnameError);
    }

    @Test
    public void movedMarkersSaveTheSelectionAndSavedFilesListsIt() throws IOException {
        RingdroidEditActivity a = open(write("song.mp3", mp3(GAINS)));
        select(a);
        ((Spinner) a.saveDialog.findViewById(R.id.ringtone_type)).setSelection(3);
        saveAs(a, "My cut-1");
        // The file name drops the space and hyphen, so "My cut-1" becomes Mycut1.mp3, while the
        // MediaStore title keeps them.
        File out = new File(Environment.getExternalStorageDirectory(), "Mp3Studio/My Creation/TrimmedSong/Mycut1.mp3");
        // copyOfRange stops before 30, so the file must be exactly frames 10 to 29, each copied
        // whole with its own padding.
        assertArrayEquals(mp3(Arrays.copyOfRange(GAINS, 10, 30)), Files.readAllBytes(out.toPath()));
        assertFalse(a.saveDialog.isShowing());
        try (Cursor c = a.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.DURATION},
                MediaStore.Audio.Media.DATA + " = ?", new String[]{out.getPath()}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("My cut-1", c.getString(0));
            assertEquals(1, c.getInt(1));
            // 20 * 1152 / 44100 = 0.5224 s, stored as 522 ms.
            assertEquals(522, c.getInt(2));
        }
        SavedFile saved = Robolectric.buildActivity(SavedFile.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((SavedFile.FilePagerAdapter) saved.viewPager.getAdapter()).getItem(0).getView()
                .findViewById(R.id.TrimmedsongListview);
        // A fresh Saved Files screen lists the new cut as the only song of its first tab.
        assertEquals(1, list.getCount());
        assertEquals("My cut-1", ((Song) list.getItemAtPosition(0)).getTitle());
    }

    @Test
    public void emptyAndDottedNamesAreRefused() throws IOException {
        RingdroidEditActivity a = open(write("song.mp3", mp3(GAINS)));
        assertEquals("* Name Required", saveAs(a, "   ").getText().toString());
        assertEquals(" * Special character not allowed.", saveAs(a, "cut.mp3").getText().toString());
        assertTrue(a.saveDialog.isShowing());
        // Neither refused name writes a file, and the dot is not silently stripped to give
        // cutmp3.mp3.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Mp3Studio/My Creation/TrimmedSong/cutmp3.mp3").exists());
    }

    @Test
    public void playPlaysTheSelectionAndStopsAtTheEndMarker() throws IOException {
        File file = write("song.mp3", mp3(GAINS));
        // The shadow player reports 1045 ms, about the 40 frames' 1044.9 ms, with no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1045, 0));
        RingdroidEditActivity a = open(file);
        select(a);
        a.playButton.performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the seek completes
        assertTrue(a.player.isPlaying());
        // Playback begins at the start marker: 10 frames are 261.2 ms, truncated to 261.
        assertEquals(261, a.player.getCurrentPosition());
        // 500 ms on, the position is near 761, still short of the end marker at 783.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(a.player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After 100 ms more it would pass 783, so the editor has stopped the player at the end
        // marker instead.
        assertFalse(a.player.isPlaying());
        assertEquals(783, a.player.getCurrentPosition());
    }
}

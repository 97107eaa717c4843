/*
 * Drives the song mixer end to end under Robolectric. setUp registers two songs whose decoded
 * audio is known sample by sample. pick, preview and saveAs walk from the mixer's song list
 * through the preview screen and its name dialog to the mixing screen; each returns the intent the
 * next screen is built from, so they run in that order. The tests then compare what reaches disk
 * with a sum computed here, and the last two reach past the screens to the merge engine's sink and
 * the converter's resampling. pcmA and pcmB are shared by setUp, clippedSum and the WMA test, so
 * changing their lengths changes every expected byte array.
 */
package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListView;

import com.AudioConverter;
import com.MergeEngine;
import com.TrimmedSongsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MixerTest {
    /**
     * Base of external storage; the songs, the output folder and the scratch files here are all
     * placed under it, so expected paths such as Mp3Studio/My Creation/MixedSong/My Mix.acc are
     * built from it.
     */
    private File root;
    /**
     * Samples handed to ShadowMediaExtractor for a.mp3 and b.mp3; clippedSum builds the expected
     * mix from these same arrays, so both must stay the ones registered in setUp.
     */
    private short[] pcmA;
    private short[] pcmB;

    @Before
    public void setUp() throws IOException {
        TestHost.install();
        root = Environment.getExternalStorageDirectory();
        // Two seconds and one second of 44100 Hz stereo, loud enough that their sum clips.
        pcmA = wave(176400, 331);
        pcmB = wave(88200, 173);
        addSong("a.mp3", "Alpha", pcmA);
        addSong("b.mp3", "Beta", pcmB);
    }

    /**
     * Sawtooth of n samples: (i*k) mod 60000 minus 30000, climbing by k from -30000 and wrapping
     * below +30000. For k = 331, sample 1 is -29669, sample 181 is 29911 and sample 182 drops to
     * -29758. The largest product, 176399*331, is about 58.4 million, well inside int.
     */
    private static short[] wave(int n, int k) {
        short[] s = new short[n];
        for (int i = 0; i < n; i++) {
            s[i] = (short) ((i * k) % 60000 - 30000);
        }
        return s;
    }

    /**
     * Little-endian 16-bit PCM: low byte first, then the high byte from an arithmetic shift, so
     * 0x1234 becomes 0x34, 0x12 and -2 becomes 0xFE, 0xFF. Both the extractor input and the
     * expected output go through this, keeping them in one byte order.
     */
    private static byte[] bytes(short[] s) {
        byte[] b = new byte[s.length * 2];
        for (int i = 0; i < s.length; i++) {
            b[2 * i] = (byte) s[i];
            b[2 * i + 1] = (byte) (s[i] >> 8);
        }
        return b;
    }

    /**
     * Adds the song through TestHost with its tags and a 1000 ms duration. It then registers,
     * under the same absolute path, the PCM the extractor decodes and a MediaInfo that lets the
     * shadow player prepare the file.
     */
    private void addSong(String name, String title, short[] pcm) throws IOException {
        File file = new File(root, "Music/" + name);
        TestHost.addSong(file, new byte[]{1, 2, 3}, title, "Artist " + title, "Album " + title, 1000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()),
                MediaFormat.createAudioFormat("audio/mpeg", 44100, 2), bytes(pcm));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** StartActivity's Mixer entry: AudioMixer; checks the given rows and goes on. */
    private Intent pick(AudioMixer mixer, int... rows) {
        ListView list = mixer.findViewById(R.id.mixerSongList);
        for (int row : rows) {
            list.performItemClick(null, row, row);
        }
        // Next is pressed even when too few rows are checked; getNextStartedActivity then returns
        // null, which is how the refusal test sees that nothing opened.
        mixer.findViewById(R.id.mixerNext).performClick();
        return shadowOf(mixer).getNextStartedActivity();
    }

    /**
     * Opens the mixer as the home screen's mixer tile does, checks the rows and starts the preview
     * from the resulting intent. The looper is drained so work posted during setup has run before
     * callers read the preview's views.
     */
    private ActivityController<MixerPreviewActivity> preview(int... rows) {
        AudioMixer mixer = Robolectric.buildActivity(AudioMixer.class,
                TestHost.openFromHome(R.id.songMixerLayout)).setup().get();
        Intent next = pick(mixer, rows);
        assertEquals(MixerPreviewActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MixerPreviewActivity> preview =
                Robolectric.buildActivity(MixerPreviewActivity.class, next).setup();
        shadowOf(getMainLooper()).idle();
        return preview;
    }

    /**
     * Rows 0 and 1 hold Alpha and Beta, as the title checks in the first test confirm.
     */
    private MixerPreviewActivity openPreview() {
        return preview(0, 1).get();
    }

    /**
     * Opens the name dialog from the merge button, types the name and presses save. Returns null
     * while the dialog refuses the name, else the intent for the mixing screen. Repeated calls
     * reopen the dialog on the same preview.
     */
    private Intent saveAs(MixerPreviewActivity preview, String name) {
        preview.mergeLayout.performClick();
        preview.fileNameEdit.setText(name);
        preview.saveButton.performClick();
        return shadowOf(preview).getNextStartedActivity();
    }

    @Test
    public void twoCheckedSongsOpenThePreviewAndOneIsRefused() {
        AudioMixer mixer = Robolectric.buildActivity(AudioMixer.class,
                TestHost.openFromHome(R.id.songMixerLayout)).setup().get();
        // A single checked row is refused with a toast and opens nothing.
        assertNull(pick(mixer, 0));
        assertEquals("Select two songs to mix", ShadowToast.getTextOfLatestToast());

        MixerPreviewActivity preview = openPreview();
        assertEquals("Alpha", preview.firstSongName.getText().toString());
        assertEquals("Beta", preview.secondSongName.getText().toString());
        assertEquals(R.drawable.ic_default_image, shadowOf(preview.firstAlbumArt.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_default_image, shadowOf(preview.secondAlbumArt.getDrawable()).getCreatedFromResId());
        ShadowMediaPlayer first = shadowOf(preview.firstPlayer);
        ShadowMediaPlayer second = shadowOf(preview.secondPlayer);
        // Both previews are already playing once setup and the looper drain are done, without any
        // tap.
        assertEquals(ShadowMediaPlayer.State.STARTED, first.getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, second.getState());

        // Each bar drives its own label and its own player's volume; the second bar at 0 silences
        // its player.
        preview.firstVolumeSeekBar.setProgress(90);
        preview.secondVolumeSeekBar.setProgress(0);
        assertEquals("Volume :90 %", preview.firstVolumeText.getText().toString());
        assertEquals("Volume :0 %", preview.secondVolumeText.getText().toString());
        assertEquals(0.5f, first.getLeftVolume(), 1e-4);
        assertEquals(0f, second.getRightVolume(), 1e-4);

        // Cancel must release both players (END) as well as close the screen.
        preview.cancelLayout.performClick();
        assertEquals(ShadowMediaPlayer.State.END, first.getState());
        assertEquals(ShadowMediaPlayer.State.END, second.getState());
        assertTrue(preview.isFinishing());
    }

    @Test
    public void leavingByUpReleasesThePlayersAndUnplayableSongsStillOpen() throws IOException {
        ActivityController<MixerPreviewActivity> up = preview(0, 1);
        // The players are read before the lifecycle runs to destroy so their shadows can still be
        // checked afterwards.
        MediaPlayer first = up.get().firstPlayer, second = up.get().secondPlayer;
        shadowOf(up.get()).clickMenuItem(android.R.id.home);
        up.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());

        // No media info: the player cannot take these two as its source.
        TestHost.addSong(new File(root, "Music/c.mp3"), new byte[]{1}, "Gamma", "G", "G", 1000);
        TestHost.addSong(new File(root, "Music/d.mp3"), new byte[]{1}, "Delta", "D", "D", 1000);
        // Rows 2 and 3 are the two songs without media info; the preview still opens and leaves
        // both players IDLE.
        MixerPreviewActivity preview = preview(2, 3).get();
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(preview.firstPlayer).getState());
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(preview.secondPlayer).getState());
    }

    @Test
    public void theNameDialogRefusesBadNamesAndStartsMixing() {
        MixerPreviewActivity preview = openPreview();
        // A blank name gets the required message and a name with $ the special-character message.
        // In both cases no intent is started.
        assertNull(saveAs(preview, "  "));
        assertEquals("* Name Required", preview.nameErrorText.getText().toString());
        assertNull(saveAs(preview, "mix$1"));
        assertEquals(" * Special character not allowed.", preview.nameErrorText.getText().toString());

        // An accepted name travels as FileName and the checked songs as MixerList in row order,
        // and the preview closes.
        Intent mixing = saveAs(preview, "My Mix");
        assertEquals(MixingActivity.class.getName(), mixing.getComponent().getClassName());
        assertEquals("My Mix", mixing.getStringExtra("FileName"));
        ArrayList<Song> list = mixing.getParcelableArrayListExtra("MixerList");
        assertEquals("Alpha", list.get(0).getTitle());
        assertEquals("Beta", list.get(1).getTitle());
        assertTrue(preview.isFinishing());
    }

    @Test
    public void mixingWritesTheClippedSumShowsPlaysAndRegistersIt() throws Exception {
        Intent intent = saveAs(openPreview(), "My Mix");
        MixingActivity mixing = Robolectric.buildActivity(MixingActivity.class, intent).setup().get();
        // The name label is filled only once mixing has finished, so a non-empty label marks
        // completion.
        waitFor(() -> mixing.nameText.getText().length() > 0);
        File out = new File(root, "Mp3Studio/My Creation/MixedSong/My Mix.acc");
        assertEquals(out.getAbsolutePath(), mixing.outputPath);
        assertTrue(!mixing.loadingDialog.isShowing());

        // The frames must carry exactly the clipped sample sum: samples are added without scaling
        // and clamped to the 16-bit range.
        assertArrayEquals(clippedSum(), payload(out));

        assertEquals("My Mix", mixing.nameText.getText().toString());
        assertEquals(mixing.getString(R.string.app_name), mixing.artistText.getText().toString());
        assertEquals("acc", mixing.typeText.getText().toString());
        // Two seconds is the length of the longer input, pcmA.
        assertEquals("00:02", mixing.durationText.getText().toString());

        // The output's media info is registered only now, just before play, since the shadow
        // player needs it to prepare that path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(out.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        mixing.playButton.performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mixing.player).getState());

        // The mix must also be in MediaStore under its title, with a 2000 ms duration.
        Cursor c = mixing.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"title", "duration"}, "_data = ?", new String[]{out.getAbsolutePath()}, null);
        assertTrue(c.moveToFirst());
        assertEquals("My Mix", c.getString(0));
        assertEquals(2000, c.getLong(1));
        c.close();

        SavedFile saved = Robolectric.buildActivity(SavedFile.class).setup().get();
        saved.tabLayout.getTabAt(2).select();
        assertEquals("Mixed Song", saved.tabLayout.getTabAt(2).getText().toString());
        TrimmedSongsFragment tab = (TrimmedSongsFragment) ((SavedFile.FilePagerAdapter) saved.viewPager.getAdapter()).fragments.get(2);
        // The tab's adapter appears only after posted work runs, hence the wait before counting
        // its single row.
        waitFor(() -> tab.songsListAdapter != null);
        assertEquals(1, tab.songsListAdapter.getCount());
        assertEquals("My Mix", tab.songsListAdapter.getItem(0).getTitle());
    }

    /** The stand-in encoder passes PCM through: the ADTS payloads are the mix itself. */
    private static byte[] payload(File out) throws IOException {
        // Walks ADTS frames. Each must start with 0xFFF1 (sync word, MPEG-4, no CRC), so every
        // header is 7 bytes. The 13-bit frame length counts the header and is split over the low 2
        // bits of byte 3, all of byte 4 and the top 3 bits of byte 5. For bytes 0x01, 0x00, 0x20
        // that gives (1<<11)|0|1 = 2049, so 2042 payload bytes.
        byte[] acc = Files.readAllBytes(out.toPath());
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        for (int p = 0; p < acc.length; ) {
            assertEquals(0xFFF1, ((acc[p] & 0xff) << 8) | (acc[p + 1] & 0xff));
            int len = ((acc[p + 3] & 3) << 11) | ((acc[p + 4] & 0xff) << 3) | ((acc[p + 5] & 0xff) >> 5);
            audio.write(acc, p + 7, len - 7);
            p += len;
        }
        return audio.toByteArray();
    }

    /**
     * Expected mix at the longer track's length, with pcmB counted as silence past its end. Sums
     * are widened to int before clamping, so 29911 + 25000 = 54911 becomes 32767 and -29669 +
     * -29000 becomes -32768.
     */
    private byte[] clippedSum() {
        short[] sum = new short[pcmA.length];
        for (int i = 0; i < sum.length; i++) {
            int v = pcmA[i] + (i < pcmB.length ? pcmB[i] : 0);
            sum[i] = (short) Math.max(-32768, Math.min(32767, v));
        }
        return bytes(sum);
    }

    @Test
    public void aWmaSongIsMixedWithoutItsHeaderAndAFailedRemixIsNotShownAsDone() throws Exception {
        File b = new File(root, "Music/b.mp3");
        byte[] wma = new byte[44 + pcmB.length * 2]; // a 44-byte header, then the audio
        System.arraycopy(bytes(pcmB), 0, wma, 44, pcmB.length * 2);
        // b.mp3 now holds 44 header bytes before the same samples, and its MediaStore MIME type
        // becomes audio/x-ms-wma. The output must still equal the same clipped sum, with none of
        // the header bytes in it.
        Files.write(b.toPath(), wma);
        ContentValues type = new ContentValues();
        type.put(MediaStore.MediaColumns.MIME_TYPE, "audio/x-ms-wma");
        RuntimeEnvironment.getApplication().getContentResolver().update(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, type, "_data = ?", new String[]{b.getAbsolutePath()});
        MixingActivity mixing = Robolectric.buildActivity(MixingActivity.class,
                saveAs(openPreview(), "Mix")).setup().get();
        waitFor(() -> !mixing.loadingDialog.isShowing());
        File out = new File(root, "Mp3Studio/My Creation/MixedSong/Mix.acc");
        assertArrayEquals(clippedSum(), payload(out));

        b.delete(); // mixed again under the same name, the WMA file gone
        MixingActivity again = Robolectric.buildActivity(MixingActivity.class,
                saveAs(openPreview(), "Mix")).setup().get();
        waitFor(() -> !again.loadingDialog.isShowing());
        // With b.mp3 gone the run must fail visibly, with a toast and a null outputPath, even
        // though Mix.acc from the first run still exists under that name.
        assertEquals("Mixing failed", ShadowToast.getTextOfLatestToast());
        assertNull(again.outputPath);
    }

    /** Runs posted work, AsyncTasks' included, until the condition holds (20 s at most). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each pass sleeps 50 ms so background threads can progress, then drains the main looper
        // so their posted results land. On timeout it returns quietly and the caller's next
        // assertion reports the failure.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void mergeTellsTheSinkOfAnUnreadableFile() throws IOException {
        final StringBuilder told = new StringBuilder();
        MergeEngine engine = MergeEngine.getInstance();
        engine.setSink(new MergeEngine.Sink() {
            public void write(byte[] data) {
                told.append("write ");
            }

            public void finish() {
                told.append("finish");
            }

            public void fail(int code) {
                told.append("fail ").append(code);
            }
        });
        // a.pcm exists with four bytes and missing.pcm does not. merge must throw IOException, and
        // the sink must have heard only fail with code 1: no write for the readable first file and
        // no finish.
        File a = new File(root, "a.pcm");
        Files.write(a.toPath(), bytes(new short[]{1, 2}));
        try {
            engine.merge(new File[]{a, new File(root, "missing.pcm")});
            // Reached only if merge returns normally.
            throw new AssertionError("merged a missing file");
        } catch (IOException expected) {
            assertEquals("fail 1", told.toString());
        }
    }

    @Test
    public void aMono22050HzSongIsConvertedTo44100HzStereo() throws IOException {
        // A three-sample mono track at 22050 Hz. The expected output doubles the rate by inserting
        // the midpoint between neighbours and copies each sample to left and right. So 0, 1000,
        // 2000 becomes the five frames 0, 500, 1000, 1500, 2000, with nothing after the last
        // input.
        File song = new File(root, "mono.ogg");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(song.getAbsolutePath()),
                MediaFormat.createAudioFormat("audio/vorbis", 22050, 1), bytes(new short[]{0, 1000, 2000}));
        File pcm = new File(root, "mono.pcm");
        AudioConverter.create(song.getAbsolutePath()).convert(pcm.getAbsolutePath());
        assertArrayEquals(bytes(new short[]{0, 0, 500, 500, 1000, 1000, 1500, 1500, 2000, 2000}),
                Files.readAllBytes(pcm.toPath()));
    }
}

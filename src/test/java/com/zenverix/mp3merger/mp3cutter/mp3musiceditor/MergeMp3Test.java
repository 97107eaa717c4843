/*
 * Drives the MergeMp3 screen under Robolectric with two songs that TestHost puts on shared storage
 * and in the media store. Songs are picked through the Add Audio list, whose row click opens an
 * action dialog; that dialog adds to the merge list, previews, shares, shows details or deletes.
 * The folder and search menus return a song through activity results and lead to the same action
 * dialog. Merging must write the raw bytes of the listed songs one after another into a named
 * file, register it with the summed duration and open MergedSong, while a failed write or read
 * must leave no row and keep the list. Clicks are followed by idle() so that work posted to the
 * main looper runs before the checks.
 */
package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import com.MediaUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MergeMp3Test {
    private File alpha, beta;
    /**
     * 700 copies of "alpha" make 3500 bytes, shown as 3 Kb in the detail dialog; beta is 4 bytes.
     */
    private final byte[] alphaBytes = "alpha".repeat(700).getBytes(), betaBytes = "beta".getBytes();

    @Before
    public void setUp() throws Exception {
        TestHost.install();
        // a fresh storage folder per test: drop the cached roots
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        alpha = new File(music, "alpha.mp3");
        beta = new File(music, "beta.mp3");
        // Durations are in milliseconds: 125000 for alpha and 60000 for beta, which sum to the
        // 185000 the merged row must carry.
        TestHost.addSong(alpha, alphaBytes, "Alpha", "Ann", "AlbA", 125000);
        TestHost.addSong(beta, betaBytes, "Beta", "Bob", "AlbB", 60000);
    }

    /** As the Merge Mp3 entry of StartActivity does. */
    private MergeMp3 start() {
        // setup() runs create through resume, so the screen is ready for clicks.
        return Robolectric.buildActivity(MergeMp3.class, TestHost.openFromHome(R.id.MergeSongLayout)).setup().get();
    }

    private static void idle() {
        // Runs everything queued on the main looper, including work posted by click handlers.
        shadowOf(getMainLooper()).idle();
    }

    private static Dialog click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
        // The latest dialog is returned, so a caller can go on with whatever dialog the click
        // opened, or with the same one if none opened.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static Dialog pick(MergeMp3 activity, int position) {
        activity.findViewById(R.id.AddAudiolayout).performClick();
        idle();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.DialogSongListView);
        // The list must offer exactly the two songs from setUp; the tests rely on Alpha being at
        // position 0 and Beta at position 1.
        assertEquals(2, list.getAdapter().getItemCount());
        // Clicking a row opens that song's action dialog, which is returned.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Taps Save: the loading dialog shows while the merge runs on its thread, then goes. */
    private static void save(MergeMp3 activity, Dialog dialog) throws InterruptedException {
        dialog.findViewById(R.id.save).performClick();
        // progressDialog is read by reflection using its field name, so renaming that field breaks
        // this helper; it must already be showing right after the tap, before any idle.
        ProgressDialog progress = ReflectionHelpers.getField(activity, "progressDialog");
        assertTrue(progress.isShowing());
        // Polls up to 400 times at 50 ms, about 20 seconds, idling each time so that the
        // completion from the merge thread can run and hide the dialog; if the dialog never hides,
        // the loop just ends and the checks that follow fail.
        for (int i = 0; i < 400 && progress.isShowing(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    private static String row(MergeMp3 activity, int index, int id) {
        // Rows are the children of Mp3ContentLayout, in the order the songs were added.
        View song = ((LinearLayout) activity.findViewById(R.id.Mp3ContentLayout)).getChildAt(index);
        return ((TextView) song.findViewById(id)).getText().toString();
    }

    @Test
    public void addAudioListsSongsAddInListAppendsInOrderAndClearEmpties() {
        MergeMp3 activity = start();
        Dialog actions = pick(activity, 1);
        // Position 1 is Beta, so the action dialog shows its title.
        assertEquals("Beta", text(actions, R.id.SongNameTextView));
        // Beta is added first and Alpha second, so Beta must be row 0.
        click(actions, R.id.AddInListTextView);
        click(pick(activity, 0), R.id.AddInListTextView);

        assertEquals("Beta", row(activity, 0, R.id.mergesongName));
        assertEquals("AlbB", row(activity, 0, R.id.mergesongalbumname));
        // 60000 ms is shown as zero-padded minutes and seconds.
        assertEquals("01:00", row(activity, 0, R.id.mergesongduration));
        assertEquals(".mp3", row(activity, 0, R.id.mergeSongType));
        assertEquals("Alpha", row(activity, 1, R.id.mergesongName));

        // Clear removes every row at once, with no idle needed.
        activity.findViewById(R.id.ClearAudioLayout).performClick();
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.Mp3ContentLayout)).getChildCount());
        activity.findViewById(R.id.MergeAudioLayout).performClick();
        // With no rows left, Merge only shows a toast saying two songs are needed.
        assertEquals("Minimum 2 Song required", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void actionDialogPlaysPreviewSharesShowsDetailAndDeletes() {
        // The shadow player needs media info for this path before it can prepare; its 125000 ms
        // duration becomes the seek bar's max.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(alpha.getPath()), new ShadowMediaPlayer.MediaInfo(125000, 0));
        MergeMp3 activity = start();
        Dialog actions = pick(activity, 0);
        click(actions, R.id.PlayPreviewTextView);
        assertEquals(View.VISIBLE, actions.findViewById(R.id.PreViewLayout).getVisibility());
        SeekBar bar = actions.findViewById(R.id.SeekBarPreview);
        assertEquals(125000, bar.getMax());
        MediaPlayer player = ReflectionHelpers.getField(activity, "mediaPlayer");
        assertTrue(player.isPlaying());
        // Advancing the looper clock by 3 seconds lets the scheduled progress updates run, so the
        // bar is expected past 2000 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(bar.getProgress() >= 2000);
        // The same image toggles between pause and resume.
        click(actions, R.id.PlayPauseImageview);
        assertFalse(player.isPlaying());
        click(actions, R.id.PlayPauseImageview);
        assertTrue(player.isPlaying());

        Dialog detail = click(actions, R.id.DetailInfoTextView);
        // Opening the details pauses the preview.
        assertFalse(player.isPlaying());
        assertEquals("Name :  Alpha", text(detail, R.id.SongNameTextView));
        assertEquals("Type :  mp3", text(detail, R.id.SongTypeTextView));
        assertEquals("Path :  " + alpha.getPath(), text(detail, R.id.SongPathTextView));
        assertEquals("Size :  3 Kb", text(detail, R.id.SongSizeTextView));
        click(pick(activity, 0), R.id.PlayPreviewTextView);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState()); // a new preview frees the old player

        click(pick(activity, 0), R.id.ShareTextView);
        // The share goes through a chooser that wraps the send intent, so the stream is read from
        // EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The file is shared through the app's provider authority, with the storage root mapped to
        // external_files.
        assertEquals("content://" + activity.getPackageName() + ".provider/external_files/Music/alpha.mp3",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // Delete removes both the file and its media store row.
        click(pick(activity, 1), R.id.DeleteTextView);
        assertFalse(beta.exists());
        assertNull(MediaUtils.getSongFromPath(beta.getPath()));
    }

    @Test
    public void folderAndSearchMenusAddThePickedSongs() throws Exception {
        MergeMp3 activity = start();
        ShadowActivity shadow = shadowOf(activity);
        shadow.clickMenuItem(R.id.folder);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(Mp3Picker.class.getName(), picker.intent.getComponent().getClassName());
        // The picker returns a path in the file_path extra, which opens the action dialog for that
        // file.
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("file_path", beta.getPath()));
        idle();
        click(ShadowDialog.getLatestDialog(), R.id.AddInListTextView);

        shadow.clickMenuItem(R.id.search);
        ShadowActivity.IntentForResult search = shadow.getNextStartedActivityForResult();
        assertEquals(SearchActivity.class.getName(), search.intent.getComponent().getClassName());
        // Search returns a whole Song object in the Song extra.
        shadow.receiveResult(search.intent, Activity.RESULT_OK,
                new Intent().putExtra("Song", MediaUtils.getSongFromPath(alpha.getPath())));
        idle();
        click(ShadowDialog.getLatestDialog(), R.id.AddInListTextView);

        File fresh = new File(beta.getParentFile(), "fresh.wav");
        // This file has no media store row, yet its path must still give a song shown as Fresh.
        TestHost.addUnscannedSong(fresh, betaBytes, "Fresh", 2000); // no MediaStore row yet
        shadow.clickMenuItem(R.id.folder);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("file_path", fresh.getPath()));
        idle();
        click(ShadowDialog.getLatestDialog(), R.id.AddInListTextView);

        // Rows follow the order of the three picks.
        assertEquals("Beta", row(activity, 0, R.id.mergesongName));
        assertEquals("Alpha", row(activity, 1, R.id.mergesongName));
        assertEquals("Fresh", row(activity, 2, R.id.mergesongName));
    }

    @Test
    public void mergeRefusesBadNamesThenJoinsRegistersAndOpensMergedSong() throws Exception {
        MergeMp3 activity = start();
        click(pick(activity, 0), R.id.AddInListTextView);
        click(pick(activity, 1), R.id.AddInListTextView);

        activity.findViewById(R.id.MergeAudioLayout).performClick();
        Dialog save = ShadowDialog.getLatestDialog();
        // An empty name shows the error and keeps the dialog open for another try.
        click(save, R.id.save);
        assertEquals("* Name Required", text(save, R.id.mp3CutnameError));
        EditText name = save.findViewById(R.id.filename);
        // A dot counts as a special character.
        name.setText("my.song");
        click(save, R.id.save);
        assertEquals(" * Special character not allowed.", text(save, R.id.mp3CutnameError));

        // This name is accepted and is expected to be saved as MyMix1.mp3, without the space and
        // the hyphen.
        name.setText("My Mix-1");
        ((Spinner) save.findViewById(R.id.ringtone_type)).setSelection(3);
        save(activity, save);

        File out = new File(Environment.getExternalStorageDirectory(), "Mp3Studio/My Creation/MergedSong/MyMix1.mp3");
        byte[] joined = new byte[alphaBytes.length + betaBytes.length];
        System.arraycopy(alphaBytes, 0, joined, 0, alphaBytes.length);
        System.arraycopy(betaBytes, 0, joined, alphaBytes.length, betaBytes.length);
        // The merged file is alpha's bytes followed directly by beta's, with nothing added.
        assertArrayEquals(joined, Files.readAllBytes(out.toPath()));
        try (Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"is_ringtone", "is_music", "duration"}, "_data = ?", new String[]{out.getPath()}, null)) {
            assertTrue(c.moveToFirst());
            // Ringtone type index 3 marks the row as a ringtone and leaves is_music unset; the
            // duration is 125000 + 60000.
            assertEquals(1, c.getInt(0));
            assertTrue(c.isNull(1));
            assertEquals(185000, c.getLong(2));
        }
        // A successful merge empties the list.
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.Mp3ContentLayout)).getChildCount());
        assertEquals(" Successfully Merged ", ShadowToast.getTextOfLatestToast());

        Intent next = shadowOf(activity).getNextStartedActivity();
        // MergedSong opens next.
        assertEquals(MergedSong.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aMergeThatCannotWriteOrReadIsReportedAsFailedAndNotRegistered() throws Exception {
        MergeMp3 activity = start();
        click(pick(activity, 0), R.id.AddInListTextView);
        click(pick(activity, 1), R.id.AddInListTextView);
        activity.findViewById(R.id.MergeAudioLayout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.filename)).setText("Mix");
        File out = new File(Environment.getExternalStorageDirectory(), "Mp3Studio/My Creation/MergedSong/Mix.mp3");
        // A directory at the output path makes the write fail.
        out.mkdirs(); // the output cannot be created
        save(activity, dialog);
        assertEquals(" Merge failed ", ShadowToast.getTextOfLatestToast());
        // Removing the directory lets the second try get past the write, so the failing read is
        // what this part tests.
        out.delete();
        beta.delete();
        // beta becomes a directory, so reading it fails.
        beta.mkdir(); // a picked song cannot be read
        // The same save dialog is used again, still holding the name Mix.
        save(activity, dialog);
        assertEquals(" Merge failed ", ShadowToast.getTextOfLatestToast());
        try (Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, "_data = ?", new String[]{out.getPath()}, null)) {
            // Neither failure may register the output.
            assertEquals(0, c.getCount());
        }
        // Both rows stay after a failure, and no activity is opened.
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.Mp3ContentLayout)).getChildCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

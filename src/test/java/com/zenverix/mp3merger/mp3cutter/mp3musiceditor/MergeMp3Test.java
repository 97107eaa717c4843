package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.MediaUtils;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashMap;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MergeMp3Test {
    private File alpha, beta;
    private final byte[] alphaBytes = new byte[3072], betaBytes = "beta-bytes".getBytes();

    @Before
    public void setUp() throws Exception {
        TestHost.install();
        // FileProvider keeps the roots of the first test; each test has a fresh storage folder
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        java.util.Arrays.fill(alphaBytes, (byte) 'a');
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        alpha = new File(music, "alpha.mp3");
        beta = new File(music, "beta.mp3");
        TestHost.addSong(alpha, alphaBytes, "Alpha", "Ann", "AlbA", 125000);
        TestHost.addSong(beta, betaBytes, "Beta", "Bob", "AlbB", 60000);
    }

    /** As StartActivity's Merge Mp3 entry starts it. */
    private MergeMp3 start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MergeMp3.class);
        return Robolectric.buildActivity(MergeMp3.class, intent).setup().get();
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private static Dialog click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Add Audio, then a tap on the list's row: gives the song's action dialog. */
    private static Dialog pick(MergeMp3 activity, int position) {
        activity.findViewById(R.id.AddAudiolayout).performClick();
        idle();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.DialogSongListView);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String row(MergeMp3 activity, int index, int id) {
        LinearLayout songs = activity.findViewById(R.id.Mp3ContentLayout);
        return ((TextView) songs.getChildAt(index).findViewById(id)).getText().toString();
    }

    private static int rows(Activity activity, String path) {
        try (Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, "_data = ?", new String[]{path}, null)) {
            return c.getCount();
        }
    }

    @Test
    public void addAudioListsSongsAddInListAppendsInOrderAndClearEmpties() {
        MergeMp3 activity = start();
        activity.findViewById(R.id.AddAudiolayout).performClick();
        idle();
        Dialog list = ShadowDialog.getLatestDialog();
        assertTrue(list.isShowing());
        assertEquals(2, ((RecyclerView) list.findViewById(R.id.DialogSongListView)).getAdapter().getItemCount());
        list.dismiss();

        Dialog actions = pick(activity, 1);
        assertEquals("Beta", text(actions, R.id.SongNameTextView));
        click(actions, R.id.AddInListTextView);
        assertFalse(actions.isShowing());
        click(pick(activity, 0), R.id.AddInListTextView);

        assertEquals("Beta", row(activity, 0, R.id.mergesongName));
        assertEquals("AlbB", row(activity, 0, R.id.mergesongalbumname));
        assertEquals("01:00", row(activity, 0, R.id.mergesongduration));
        assertEquals(".mp3", row(activity, 0, R.id.mergeSongType));
        assertEquals("Alpha", row(activity, 1, R.id.mergesongName));
        assertEquals("02:05", row(activity, 1, R.id.mergesongduration));

        activity.findViewById(R.id.ClearAudioLayout).performClick();
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.Mp3ContentLayout)).getChildCount());
        activity.findViewById(R.id.MergeAudioLayout).performClick();
        assertEquals("Minimum 2 Song required", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void actionDialogPlaysPreviewSharesShowsDetailAndDeletes() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(alpha.getPath()), new ShadowMediaPlayer.MediaInfo(125000, 0));
        MergeMp3 activity = start();
        Dialog actions = pick(activity, 0);
        click(actions, R.id.PlayPreviewTextView);
        assertEquals(View.VISIBLE, actions.findViewById(R.id.PreViewLayout).getVisibility());
        SeekBar bar = actions.findViewById(R.id.SeekBarPreview);
        assertEquals(125000, bar.getMax());
        MediaPlayer player = ReflectionHelpers.getField(activity, "mediaPlayer");
        assertTrue(player.isPlaying());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(bar.getProgress() >= 2000);
        click(actions, R.id.PlayPauseImageview);
        assertFalse(player.isPlaying());
        click(actions, R.id.PlayPauseImageview);
        assertTrue(player.isPlaying());

        Dialog detail = click(actions, R.id.DetailInfoTextView);
        assertFalse(player.isPlaying());
        assertEquals("Name :  Alpha", text(detail, R.id.SongNameTextView));
        assertEquals("Type :  mp3", text(detail, R.id.SongTypeTextView));
        assertEquals("Path :  " + alpha.getPath(), text(detail, R.id.SongPathTextView));
        assertEquals("Size :  3 Kb", text(detail, R.id.SongSizeTextView));

        click(pick(activity, 0), R.id.ShareTextView);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(activity.getPackageName() + ".provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("Music/alpha.mp3"));

        click(pick(activity, 1), R.id.DeleteTextView);
        assertFalse(beta.exists());
        assertEquals(0, rows(activity, beta.getPath()));
        assertEquals(1, MediaUtils.getSongs().size());
    }

    @Test
    public void folderAndSearchMenusAddThePickedSongs() {
        MergeMp3 activity = start();
        ShadowActivity shadow = shadowOf(activity);
        shadow.clickMenuItem(R.id.folder);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(Mp3Picker.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(Environment.getExternalStorageDirectory().toString(), picker.intent.getStringExtra("file_path"));
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("file_path", beta.getPath()));
        idle();
        click(ShadowDialog.getLatestDialog(), R.id.AddInListTextView);

        shadow.clickMenuItem(R.id.search);
        ShadowActivity.IntentForResult search = shadow.getNextStartedActivityForResult();
        assertEquals(SearchActivity.class.getName(), search.intent.getComponent().getClassName());
        shadow.receiveResult(search.intent, Activity.RESULT_OK,
                new Intent().putExtra("Song", MediaUtils.getSongFromPath(alpha.getPath())));
        idle();
        click(ShadowDialog.getLatestDialog(), R.id.AddInListTextView);

        assertEquals("Beta", row(activity, 0, R.id.mergesongName));
        assertEquals("Alpha", row(activity, 1, R.id.mergesongName));
    }

    @Test
    public void mergeRefusesBadNamesThenJoinsRegistersAndOpensMergedSong() throws Exception {
        MergeMp3 activity = start();
        click(pick(activity, 0), R.id.AddInListTextView);
        activity.findViewById(R.id.MergeAudioLayout).performClick();
        assertEquals("Minimum 2 Song required", ShadowToast.getTextOfLatestToast());
        click(pick(activity, 1), R.id.AddInListTextView);

        activity.findViewById(R.id.MergeAudioLayout).performClick();
        Dialog save = ShadowDialog.getLatestDialog();
        assertTrue(save.isShowing());
        click(save, R.id.save);
        assertEquals("* Name Required", text(save, R.id.mp3CutnameError));
        EditText name = save.findViewById(R.id.filename);
        name.setText("my.song");
        click(save, R.id.save);
        assertEquals(" * Special character not allowed.", text(save, R.id.mp3CutnameError));

        name.setText("My Mix-1");
        ((Spinner) save.findViewById(R.id.ringtone_type)).setSelection(3);
        click(save, R.id.save);

        File out = new File(Environment.getExternalStorageDirectory(), "Mp3Studio/My Creation/MergedSong/MyMix1.mp3");
        byte[] joined = new byte[alphaBytes.length + betaBytes.length];
        System.arraycopy(alphaBytes, 0, joined, 0, alphaBytes.length);
        System.arraycopy(betaBytes, 0, joined, alphaBytes.length, betaBytes.length);
        assertArrayEquals(joined, Files.readAllBytes(out.toPath()));
        try (Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"is_ringtone", "is_music", "duration"}, "_data = ?", new String[]{out.getPath()}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
            assertTrue(c.isNull(1));
            assertEquals(185000, c.getLong(2));
            assertEquals(1, c.getCount());
        }
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.Mp3ContentLayout)).getChildCount());
        assertFalse(save.isShowing());
        assertEquals(" Successfully Merged ", ShadowToast.getTextOfLatestToast());

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MergedSong.class.getName(), next.getComponent().getClassName());
        MergedSong merged = Robolectric.buildActivity(MergedSong.class, next).setup().get();
        idle();
        ListView list = merged.findViewById(R.id.MergedsongListview);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(out.getPath(), ((Song) list.getAdapter().getItem(0)).getPath());
    }
}

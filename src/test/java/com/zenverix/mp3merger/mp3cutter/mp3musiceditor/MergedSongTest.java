/*
 * Drives the MergedSong list of the merged-songs folder, with songs added by TestHost and
 * AsyncTask work run inline, so the list is filled once the activity is set up and idled. Only
 * files that have a media store row are listed. Each row click opens actionDialog, whose entries
 * play, share, set the default ringtone, delete, or pass the song to ChooseContactActivity; the
 * search view filters the list, and a click after a search must act on the filtered song. Playback
 * must still work after a stop and restart, and an unreadable file must not start playing.
 */
package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;


import com.MediaUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class MergedSongTest {
    private File dir;

    @Before
    public void setUp() {
        TestHost.install();
        // a fresh storage folder per test: drop the cached roots
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the song load runs at once
        // The folder that MergeMp3 writes to; each test puts its songs here.
        dir = new File(Environment.getExternalStorageDirectory(), "Mp3Studio/My Creation/MergedSong");
    }

    /** As MergeMp3 opens it. */
    private MergedSong start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MergedSong.class);
        MergedSong activity = Robolectric.buildActivity(MergedSong.class, intent).setup().get();
        // Runs work posted to the main looper during setup before the checks.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private static void clickItem(MergedSong activity, int position, int action) {
        // The position also serves as the row id, and no row view is passed.
        activity.songListView.performItemClick(null, position, position);
        // The dialog field is read right after the item click, so the click must open it at once,
        // without an idle.
        activity.actionDialog.findViewById(action).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void filesWithoutMediaStoreRowShowTheEmptyText() throws Exception {
        dir.mkdirs();
        // An empty file with no media store row.
        new FileOutputStream(new File(dir, "ghost.mp3")).close();
        MergedSong activity = start();
        // With that file left unlisted, the empty-list text shows.
        assertEquals(View.VISIBLE, activity.noSongText.getVisibility());
    }

    @Test
    public void listsSearchesAndItemDialogActions() throws Exception {
        File party = new File(dir, "party.mp3"), chill = new File(dir, "chill.mp3");
        TestHost.addSong(party, new byte[]{1, 2}, "Party", "Ann", "A", 5000);
        TestHost.addSong(chill, new byte[]{3}, "Chill", "Bob", "B", 7000);
        // ghost.mp3 is not counted, which leaves 2 songs.
        new FileOutputStream(new File(dir, "ghost.mp3")).close();
        MergedSong activity = start();
        ListView list = activity.songListView;
        assertEquals(2, list.getAdapter().getCount());

        // The test expects "par ty" to match Party alone.
        activity.searchView.setQuery("par ty", false);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(party.getPath(), ((Song) list.getAdapter().getItem(0)).getPath());
        activity.searchView.setQuery("", false);
        assertEquals(2, list.getAdapter().getCount());
        // The test does not fix the list order, so party's position is looked up.
        int at = ((Song) list.getAdapter().getItem(0)).getPath().equals(party.getPath()) ? 0 : 1;

        // Media info lets the shadow player prepare this path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(party.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        clickItem(activity, at, R.id.PlaySongTextView);
        assertTrue(activity.mediaPlayer.isPlaying());

        clickItem(activity, at, R.id.ShareTextView);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Only the authority is checked: it must be the app's provider.
        assertEquals(activity.getPackageName() + ".provider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        clickItem(activity, at, R.id.MakeDefaultTextView);
        // The default ringtone must be the file URI of party.mp3.
        assertEquals(Uri.fromFile(party), RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        assertEquals(" Set as Default Ringtone", ShadowToast.getTextOfLatestToast());

        clickItem(activity, at, R.id.DeleteToneTextView);
        assertFalse(party.exists());
        assertNull(MediaUtils.getSongFromPath(party.getPath()));
        // The deleted song leaves the list, so chill moves to position 0.
        assertEquals(1, list.getAdapter().getCount());

        clickItem(activity, 0, R.id.ContactAssignToneTextView);
        Intent contact = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChooseContactActivity.class.getName(), contact.getComponent().getClassName());
        // chill's file URI is passed as a string in songuri, and the list screen finishes.
        assertEquals(Uri.fromFile(chill).toString(), contact.getStringExtra("songuri"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deleteAfterASearchRemovesTheSongThatWasPicked() throws Exception {
        File dawn = new File(dir, "DawnWind.mp3"), rain = new File(dir, "RainBell.mp3"), owl = new File(dir, "OwlRain.mp3");
        TestHost.addSong(dawn, new byte[]{1}, "DawnWind", "Ann", "A", 5000);
        TestHost.addSong(rain, new byte[]{2}, "RainBell", "Ann", "A", 5000);
        TestHost.addSong(owl, new byte[]{3}, "OwlRain", "Ann", "A", 5000);
        MergedSong activity = start();
        activity.searchView.setQuery("owl", false);
        // Position 0 of the filtered list is OwlRain, but the full list may hold another song
        // there, so the delete must use the filtered item.
        clickItem(activity, 0, R.id.DeleteToneTextView);
        assertFalse(owl.exists());
        ListView list = activity.songListView;
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            // Neither remaining row is OwlRain.
            assertNotEquals(owl.getPath(), ((Song) list.getAdapter().getItem(i)).getPath());
        }
    }

    @Test
    public void playsAgainAfterComingBackAndSkipsAnUnreadableFile() throws Exception {
        File party = new File(dir, "party.mp3"), bad = new File(dir, "bad.mp3");
        TestHost.addSong(party, new byte[]{1}, "Party", "Ann", "A", 5000);
        TestHost.addSong(bad, new byte[]{2}, "Bad", "Ann", "A", 5000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(party.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Setting bad.mp3 as the data source makes the shadow player throw IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad.getPath()), new IOException("unreadable"));
        // No intent is passed here, unlike in start().
        ActivityController<MergedSong> controller = Robolectric.buildActivity(MergedSong.class).setup();
        MergedSong activity = controller.get();
        activity.searchView.setQuery("party", false);
        clickItem(activity, 0, R.id.PlaySongTextView);
        // A full trip to the background and back, after which playing must still work.
        controller.pause().stop().restart().start().resume();
        clickItem(activity, 0, R.id.PlaySongTextView);
        assertTrue(activity.mediaPlayer.isPlaying());

        activity.searchView.setQuery("bad", false);
        clickItem(activity, 0, R.id.PlaySongTextView);
        // The unreadable file must leave the player not playing, with no exception reaching the
        // test.
        assertFalse(activity.mediaPlayer.isPlaying());
    }

    @Test
    public void makeDefaultWithoutWriteSettingsAsksForIt() throws Exception {
        TestHost.addSong(new File(dir, "party.mp3"), new byte[]{1}, "Party", "Ann", "A", 5000);
        MergedSong activity = start();
        // Denies the WRITE_SETTINGS app op for this app.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        clickItem(activity, 0, R.id.MakeDefaultTextView);
        Intent ask = shadowOf(activity).getNextStartedActivity();
        // Permission is requested through the manage write settings screen for this package.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, ask.getAction());
        assertEquals("package:" + activity.getPackageName(), ask.getDataString());
        // No ringtone is written and no toast is shown.
        assertNull(Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}

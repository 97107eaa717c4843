/*
 * Seeds emulated storage with songs in the TrimmedSong and MergedSong folders under My Creation,
 * each with a MediaStore row, plus a MixedSong file that has none. It then opens the Saved Files
 * screen as the home screen does and reads each tab's list. The tests drive the per-song dialog:
 * play and share through the app's FileProvider, set the system or a contact's ringtone, and
 * delete. The main looper is idled after every action so posted list updates land before the
 * assertions.
 */
package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/** The Saved Files screen, as StartActivity's Saved Files entry opens it. */
@RunWith(RobolectricTestRunner.class)
public class SavedFileTest {
    /**
     * Root of the three song folders; setUp fills it and two tests add a song to its MixedSong
     * folder.
     */
    private File creation;

    @Before
    public void setUp() throws IOException {
        TestHost.install();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        creation = new File(Environment.getExternalStorageDirectory(), "Mp3Studio/My Creation");
        // The last argument is the duration in ms, which the row shows: 65000 ms becomes 1:05.
        TestHost.addSong(new File(creation, "TrimmedSong/cut1.mp3"), new byte[]{1, 2}, "Cut One", "Ann", "A", 65000);
        TestHost.addSong(new File(creation, "TrimmedSong/cut2.mp3"), new byte[]{3}, "Cut Two", "Bo", "B", 1000);
        TestHost.addSong(new File(creation, "MergedSong/merged.mp3"), new byte[]{4, 5}, "Merged", "Cy", "C", 2000);
        // a file that MediaStore does not know
        new File(creation, "MixedSong").mkdirs();
        // An empty file with no MediaStore row, which the Mixed tab must not list.
        new File(creation, "MixedSong/stray.mp3").createNewFile();
    }

    /**
     * Uses the intent TestHost builds for a click on the home screen's SavedFilesLayout entry,
     * then idles so the lists are filled.
     */
    private SavedFile start() {
        SavedFile activity = Robolectric.buildActivity(SavedFile.class,
                TestHost.openFromHome(R.id.SavedFilesLayout)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Selects tab i and gives the page shown. */
    private View tab(SavedFile activity, int i) {
        activity.tabLayout.getTabAt(i).select();
        shadowOf(Looper.getMainLooper()).idle();
        // Every tab's page uses the same list id, TrimmedsongListview, so callers look it up in
        // the page view returned here.
        return ((SavedFile.FilePagerAdapter) activity.viewPager.getAdapter()).getItem(i).getView();
    }

    /**
     * A set, since the tests do not rely on row order.
     */
    private static Set<String> titles(ListView list) {
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(((Song) list.getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    @Test
    public void eachTabListsItsFolderFilesThatHaveARow() {
        SavedFile activity = start();
        ListView trimmed = tab(activity, 0).findViewById(R.id.TrimmedsongListview);
        assertEquals(Set.of("Cut One", "Cut Two"), titles(trimmed));
        // Cut One's position is not fixed, so its index is found before its row is inflated.
        int one = ((Song) trimmed.getItemAtPosition(0)).getTitle().equals("Cut One") ? 0 : 1;
        View row = trimmed.getAdapter().getView(one, null, trimmed);
        assertEquals("Cut One", text(row, R.id.SongTitleTextView));
        assertEquals("Ann", text(row, R.id.SongArtistTextView));
        assertEquals("1:05", text(row, R.id.SongDurationTextView));

        assertEquals(Set.of("Merged"), titles(tab(activity, 1).findViewById(R.id.TrimmedsongListview)));

        View mixed = tab(activity, 2);
        // The Mixed folder holds only the stray file, so its tab hides the list and shows the
        // no-song text.
        assertEquals(View.GONE, mixed.findViewById(R.id.TrimmedsongListview).getVisibility());
        assertEquals(View.VISIBLE, mixed.findViewById(R.id.NosongfoundTextView).getVisibility());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens the dialog of the list's first row and clicks one action. */
    private static void act(ListView list, int action) {
        // Clicks row 0 with a freshly inflated row view, which opens the song dialog; the action
        // is found in the latest dialog shown.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dialogPlaysSharesSetsRingtonesAndDeletes() throws IOException {
        // Gives the Mixed tab a song so the loop below can act on all three tabs.
        TestHost.addSong(new File(creation, "MixedSong/mix.mp3"), new byte[]{6}, "Mix", "Di", "D", 3000);
        TestHost.addContact("Ann");
        // Bob's id comes from the last path segment of the inserted contact URI; Ann, added just
        // before, is later checked as bob - 1.
        long bob = Long.parseLong(TestHost.addContact("Bob").getLastPathSegment());
        SavedFile activity = start();
        // Each pass uses the first song of tab i and ends by deleting it, leaving the other tabs'
        // songs in place.
        for (int i = 0; i < 3; i++) {
            ListView list = tab(activity, i).findViewById(R.id.TrimmedsongListview);
            int count = list.getCount();
            Song song = (Song) list.getItemAtPosition(0);
            File file = new File(song.getPath());
            String fileUri = Uri.fromFile(file).toString();

            act(list, R.id.PlaySongTextView);
            Intent play = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, play.getAction());
            assertEquals("audio/*", play.getType());
            assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // Play hands out a content URI from the app's FileProvider, authority package name
            // plus ".provider", with read permission rather than the raw path.
            assertEquals(activity.getPackageName() + ".provider", play.getData().getAuthority());
            // what the other app learns of it from the FileProvider
            try (Cursor c = activity.getContentResolver().query(play.getData(), null, null, null, null)) {
                c.moveToFirst();
                assertEquals(file.getName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
                assertEquals(file.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
            }

            act(list, R.id.ShareTextView);
            // Share starts a chooser whose wrapped ACTION_SEND carries the same content URI as its
            // stream.
            Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(play.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));

            act(list, R.id.MakeDefaultTextView);
            assertEquals(fileUri, Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));

            act(list, R.id.ContactAssignToneTextView);
            Intent choose = shadowOf(activity).getNextStartedActivity();
            assertEquals(ChooseContactActivity.class.getName(), choose.getComponent().getClassName());
            ChooseContactActivity chooser = Robolectric.buildActivity(ChooseContactActivity.class, choose).setup().get();
            ListView contacts = chooser.findViewById(R.id.contactListView);
            // Position 1 must be Bob, since his contact is the one expected to get the ringtone;
            // the click also toasts his name and closes the chooser, while Ann keeps none.
            contacts.performItemClick(null, 1, contacts.getItemIdAtPosition(1));
            assertEquals(fileUri, ringtoneOf(activity, bob));
            assertNull(ringtoneOf(activity, bob - 1));
            assertEquals("Ringtone assigned to Bob", ShadowToast.getTextOfLatestToast());
            assertTrue(chooser.isFinishing());

            act(list, R.id.DeleteToneTextView);
            // Delete removes the file, the row from the live adapter and the MediaStore entry.
            assertFalse(file.exists());
            assertEquals(count - 1, list.getAdapter().getCount());
            assertFalse(titles(list).contains(song.getTitle()));
            try (Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    null, MediaStore.Audio.Media.DATA + " = ?", new String[]{file.getPath()}, null)) {
                assertEquals(0, c.getCount());
            }
        }
    }

    @Test
    public void makeDefaultWithoutWriteSettingsAsksForIt() throws IOException {
        TestHost.addSong(new File(creation, "MixedSong/mix.mp3"), new byte[]{6}, "Mix", "Di", "D", 3000);
        SavedFile activity = start();
        // Write-settings access is denied only after the screen opens, so the check shown here
        // happens when the action is clicked.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        for (int i = 0; i < 3; i++) {
            act(tab(activity, i).findViewById(R.id.TrimmedsongListview), R.id.MakeDefaultTextView);
            // With access denied, each tab's Make default opens the system screen for granting it.
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        }
        // No ringtone was written and no toast appeared.
        assertNull(Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Reads one contact's custom ringtone; moveToFirst's result is not checked, so the id must
     * exist.
     */
    private static String ringtoneOf(SavedFile activity, long contact) {
        try (Cursor c = activity.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.CUSTOM_RINGTONE}, ContactsContract.Contacts._ID + " = ?",
                new String[]{String.valueOf(contact)}, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }
}

/*
 * Exercises the cutter's song list and the screens it leads to. Each test adds songs through
 * TestHost under external storage, then builds the cutter as the home screen opens it and drains
 * the main looper so the library has reached the list. Taps on rows, the letter bar, the folder
 * picker and the search screen must each end in an intent for RingdroidEditActivity carrying the
 * song's absolute path under key, which assertEditor checks. Two tests drive MediaUtils directly,
 * since it holds the loaded library and its change listeners.
 */
package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.DataChangeListener;
import com.MediaUtils;
import com.zenverix.mp3merger.mp3cutter.mp3musiceditor.views.FastScrollRecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Mp3 Cutter screen as StartActivity opens it, with its picker and search. */
@RunWith(RobolectricTestRunner.class)
public class Mp3CutterTest {
    private Application app;
    private File root;

    @Before
    public void setUp() {
        TestHost.install();
        app = RuntimeEnvironment.getApplication();
        root = Environment.getExternalStorageDirectory();
    }

    /**
     * Creates dir/title.mp3 under root, tagged with the title and "Artist " plus the title. It
     * returns the file so tests can compare it with the path the editor receives.
     */
    private File song(String dir, String title) throws IOException {
        File f = new File(root, dir + "/" + title + ".mp3");
        TestHost.addSong(f, new byte[]{1, 2}, title, "Artist " + title, "Album", 1000);
        return f;
    }

    /**
     * The looper is drained after setup so the song list is filled before tests read it.
     */
    private Mp3Cutter cutter() {
        Mp3Cutter a = Robolectric.buildActivity(Mp3Cutter.class, TestHost.openFromHome(R.id.songcutterLayout)).setup().get();
        shadowOf(getMainLooper()).idle();
        return a;
    }

    /**
     * Reads a row's title, scrolling first when the row has no view holder because it is off
     * screen; the second lookup relies on that scroll having laid it out.
     */
    private static String title(RecyclerView list, int position) {
        if (list.findViewHolderForAdapterPosition(position) == null) {
            list.scrollToPosition(position);
            shadowOf(getMainLooper()).idle();
        }
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.songTitle)).getText().toString();
    }

    /**
     * Takes the next started activity, so each call consumes one intent; a second call without a
     * new tap finds none.
     */
    private static void assertEditor(Activity from, File song) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(RingdroidEditActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(song.getAbsolutePath(), next.getStringExtra("key"));
    }

    @Test
    public void listsSongsByTitle_letterBarJumps_tapOpensEditor() throws IOException {
        // Twenty-four songs, added from H3 down to A1 so the list order must come from sorting,
        // plus a lowercase b0.
        for (char c = 'H'; c >= 'A'; c--) {
            for (int n = 1; n <= 3; n++) song("Music", "" + c + n);
        }
        song("Music", "b0");
        Mp3Cutter a = cutter();
        FastScrollRecyclerView list = (FastScrollRecyclerView) a.songList;
        // A1 to A3 lead the 25 rows and b0 sorts before B1, so title order ignores case.
        assertEquals(25, list.getAdapter().getItemCount());
        assertEquals("Artist A1", ((TextView) list.getChildAt(0).findViewById(R.id.songArtist)).getText().toString());
        String[] top = {"A1", "A2", "A3", "b0", "B1"};
        for (int i = 0; i < top.length; i++) assertEquals(top[i], title(list, i));

        // The first draw lays out the letter bar A..H; a touch on its sixth letter jumps to F1.
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        // The bar shows A to H. 5.5 letter heights below its top is the middle of the sixth slot,
        // F, and x is two pixels inside the right edge. F1 sits at 16: three A songs, b0 and three
        // B songs make 7, then C, D and E add three each.
        float y = list.sidebarTop + 5.5f * list.letterHeightPx;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, list.getWidth() - 2, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, list.getWidth() - 2, y, 0));
        shadowOf(getMainLooper()).idle();
        RecyclerView.ViewHolder f1 = list.findViewHolderForAdapterPosition(16);
        assertNotNull("F1 is shown", f1);
        assertEquals("F1", ((TextView) f1.itemView.findViewById(R.id.songTitle)).getText().toString());
        // The touch is taken by the letter bar and opens no row.
        assertNull("the letter tap opens no song", shadowOf(a).getNextStartedActivity());

        // Tapping a row opens the editor and sets fulladshow in userPref.
        f1.itemView.performClick();
        assertEditor(a, new File(root, "Music/F1.mp3"));
        assertTrue(app.getSharedPreferences("userPref", 0).getBoolean("fulladshow", false));
    }

    @Test
    public void letterBarFollowsTheLibrary_untitledSongIsListed() throws IOException {
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        // Drawing a list that has no adapter must not throw.
        new FastScrollRecyclerView(app, null).draw(canvas); // drawn before it has an adapter
        song("Music", "Beta");
        // A song with an empty title is still listed but adds no letter, so the bar shows only B.
        TestHost.addSong(new File(root, "Music/untitled.mp3"), new byte[]{1}, "", "Nobody", "Album", 1000);
        Mp3Cutter a = cutter();
        FastScrollRecyclerView list = (FastScrollRecyclerView) a.songList;
        list.draw(canvas);
        assertEquals("[B]", Arrays.toString(list.letters));
        song("Music", "Alpha");
        // After a refresh and a redraw the bar gains A, so letters follow the current list; the
        // untitled song keeps the count at 3.
        MediaUtils.refresh(app);
        list.draw(canvas);
        assertEquals("[A, B]", Arrays.toString(list.letters));
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void mediaLoadSortsIgnoringCaseAndTellsListeners() throws IOException {
        song("M", "beta");
        song("M", "Alpha");
        song("M", "Gamma");
        final int[] told = {0};
        // The listener counts notifications. It is registered for the first refresh only, so
        // exactly one is expected.
        DataChangeListener listener = () -> told[0]++;
        MediaUtils.register(listener);
        MediaUtils.refresh(app);
        MediaUtils.unregister(listener);
        MediaUtils.refresh(app);
        assertEquals(1, told[0]);
        List<String> titles = new ArrayList<>();
        for (Song s : MediaUtils.getSongs()) titles.add(s.getTitle());
        // beta sits between Alpha and Gamma because case is ignored. getSongFromPath looks up by
        // absolute path.
        assertEquals("[Alpha, beta, Gamma]", titles.toString());
        assertEquals("Gamma", MediaUtils.getSongFromPath(new File(root, "M/Gamma.mp3").getAbsolutePath()).getTitle());
    }

    private static List<String> names(Mp3Picker p) {
        List<String> names = new ArrayList<>();
        for (File f : p.fileList) names.add(f.getName());
        return names;
    }

    @Test
    public void folderMenuOpensPicker_foldersFirst_backClimbsThenCloses_pickOpensEditor() throws IOException {
        // Root holds Music (with Zed.mp3), an empty Zfolder, alpha.wav and notes.txt. The picker
        // must list the folders first and include the wav despite its missing MediaStore row. It
        // must also leave out the text file.
        File zed = song("Music", "Zed");
        new File(root, "Zfolder").mkdirs();
        File wav = new File(root, "alpha.wav");
        TestHost.addUnscannedSong(wav, new byte[]{1}, "Alpha", 1000); // no MediaStore row yet
        assertTrue(new File(root, "notes.txt").createNewFile());
        Mp3Cutter a = cutter();
        assertTrue(shadowOf(a).clickMenuItem(R.id.folder));
        ShadowActivity.IntentForResult sent = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Mp3Picker.class.getName(), sent.intent.getComponent().getClassName());
        // The picker starts at the storage root, passed as file_path.
        assertEquals(root.toString(), sent.intent.getStringExtra("file_path"));

        Mp3Picker p = Robolectric.buildActivity(Mp3Picker.class, sent.intent).setup().get();
        assertEquals("[Music, Zfolder, alpha.wav]", names(p).toString());
        // Row 0 enters Music; back climbs one level, and only a second back at the root closes the
        // picker.
        p.listView.performItemClick(null, 0, 0);
        assertEquals("[Zed.mp3]", names(p).toString());
        p.onBackPressed();
        assertEquals("[Music, Zfolder, alpha.wav]", names(p).toString());
        assertFalse(p.isFinishing());
        p.onBackPressed();
        assertTrue(p.isFinishing());

        p = Robolectric.buildActivity(Mp3Picker.class, sent.intent).setup().get();
        // Music, then Zed.mp3: the picker closes with RESULT_OK, and its result, handed back to
        // the cutter, opens the editor on that file.
        p.listView.performItemClick(null, 0, 0);
        p.listView.performItemClick(null, 0, 0);
        assertTrue(p.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        shadowOf(a).receiveResult(sent.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        assertEditor(a, zed);

        p = Robolectric.buildActivity(Mp3Picker.class, sent.intent).setup().get();
        // Row 2 is alpha.wav at the root; a file not yet in MediaStore still opens the editor on
        // its path.
        p.listView.performItemClick(null, 2, 2);
        shadowOf(a).receiveResult(sent.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        assertEditor(a, wav);
    }

    @Test
    public void searchFindsByTitle_pickOpensEditorOrReturnsSong() throws IOException {
        File bear = song("S", "Bear Song");
        song("S", "Beat It");
        song("S", "Alone");
        Mp3Cutter a = cutter();
        assertTrue(shadowOf(a).clickMenuItem(R.id.search));
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), sent.getComponent().getClassName());

        SearchActivity s = Robolectric.buildActivity(SearchActivity.class, sent).setup().get();
        // BEA matches Bear Song and Beat It in any case but not Alone; the looper is drained
        // before results are read.
        s.queryEdit.setText("BEA");
        shadowOf(getMainLooper()).idle();
        assertEquals(2, s.resultList.getAdapter().getItemCount());
        assertEquals("Bear Song", title(s.resultList, 0));
        assertEquals("Beat It", title(s.resultList, 1));
        s.resultList.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEditor(s, bear);
        // A query with no match empties both the adapter and the visible rows.
        s.queryEdit.setText("zzz");
        shadowOf(getMainLooper()).idle();
        assertEquals(0, s.resultList.getAdapter().getItemCount());
        assertEquals(0, s.resultList.getChildCount());

        // With Extra set to Tageditor the tap returns the song as a parcel under Song with
        // RESULT_OK instead of opening the editor.
        s = Robolectric.buildActivity(SearchActivity.class, new Intent(app, SearchActivity.class).putExtra("Extra", "Tageditor")).setup().get();
        s.queryEdit.setText("alone");
        shadowOf(getMainLooper()).idle();
        s.resultList.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(s.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        assertEquals("Alone", ((Song) shadowOf(s).getResultIntent().getParcelableExtra("Song")).getTitle());
    }

    @Test
    public void homeArrowReturnsToStart() {
        Mp3Cutter a = cutter();
        assertTrue(shadowOf(a).clickMenuItem(android.R.id.home));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        // CLEAR_TOP brings an existing StartActivity forward, closing what sits above it, rather
        // than stacking a new copy.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}

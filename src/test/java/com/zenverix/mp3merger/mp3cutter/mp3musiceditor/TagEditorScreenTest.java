/*
 * Tests the tag editor screen. Each test installs the host and writes two silent MP3 files under
 * Music, each given a provider row and matching tags in the file, so list and file agree. open()
 * reaches the screen with the intent the home entry sends. row() forces a layout of the list so
 * its view holders exist, and edit() fills the latest dialog, taps save and idles. Together they
 * check that saving rewrites the file's tags, the provider row, the list order and the letter
 * index; that folder and search results pick the file to edit, even one with no provider row; and
 * that a blank title or a file that cannot be written changes nothing.
 */
package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.MediaUtils;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TagEditorScreenTest {
    /**
     * These are rebuilt for every test by setUp.
     */
    private File alpha, beta;

    /** 40 frames of MPEG-1 layer III, 128 kbit/s, 44.1 kHz (417 bytes each), silent. */
    private static byte[] mp3Frames() {
        // 40 × 417 gives 16680 bytes. The header bytes repeat at offsets 0, 417, 834 and so on,
        // and every other byte is zero.
        byte[] bytes = new byte[40 * 417];
        for (int i = 0; i < bytes.length; i += 417) {
            bytes[i] = (byte) 0xFF;
            bytes[i + 1] = (byte) 0xFB;
            bytes[i + 2] = (byte) 0x90;
            bytes[i + 3] = (byte) 0x64;
        }
        return bytes;
    }

    private static File song(String name, String title, String artist, String album) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Music/" + name);
        // The provider row is written first and the tags second, so the row's title, artist and
        // album match what the file carries.
        TestHost.addSong(file, mp3Frames(), title, artist, album, 1045);
        AudioFile audio = AudioFileIO.read(file);
        // The raw frames carry no tag, so one is created before the fields are set. commit() then
        // writes it into the file.
        Tag tag = audio.getTagOrCreateAndSetDefault();
        tag.setField(FieldKey.TITLE, title);
        tag.setField(FieldKey.ARTIST, artist);
        tag.setField(FieldKey.ALBUM, album);
        audio.commit();
        return file;
    }

    private static String tag(File file, FieldKey key) throws Exception {
        return AudioFileIO.read(file).getTag().getFirst(key);
    }

    @Before
    public void setUp() throws Exception {
        TestHost.install();
        alpha = song("alpha.mp3", "Alpha", "Ann", "First");
        beta = song("beta.mp3", "Beta", "Bob", "Second");
    }

    /** Opens the tag editor from its entry on the home screen. */
    private TagEditorScreen open() {
        // Going through the home screen uses the exact intent its entry sends. The storage grant
        // from install lets that entry open at once.
        Intent sent = TestHost.openFromHome(R.id.TagEditorLayout);
        TagEditorScreen screen = Robolectric.buildActivity(TagEditorScreen.class, sent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static View row(TagEditorScreen screen, int position) {
        // The raw ints act as UNSPECIFIED measure specs of those sizes. The layout call binds the
        // rows, because findViewHolderForAdapterPosition gives null for rows not laid out.
        screen.songList.measure(1080, 1920);
        screen.songList.layout(0, 0, 1080, 1920);
        return screen.songList.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(TagEditorScreen screen, int position) {
        return ((TextView) row(screen, position).findViewById(R.id.songTitle)).getText().toString();
    }

    /**
     * A null argument leaves that field as the dialog loaded it. The dialog is returned so callers
     * can check whether it stayed open.
     */
    private static Dialog edit(String title, String artist, String album) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        if (title != null) ((EditText) dialog.findViewById(R.id.tagTitle)).setText(title);
        if (artist != null) ((EditText) dialog.findViewById(R.id.tagArtist)).setText(artist);
        if (album != null) ((EditText) dialog.findViewById(R.id.tagAlbum)).setText(album);
        dialog.findViewById(R.id.tagSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void editingTheFieldsChangesListAndTags() throws Exception {
        TagEditorScreen screen = open();
        assertEquals("Alpha", title(screen, 0));
        assertEquals("Beta", title(screen, 1));

        // Tapping a row opens the dialog filled with that song's current values.
        row(screen, 0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Alpha", ((EditText) dialog.findViewById(R.id.tagTitle)).getText().toString());
        assertEquals("Ann", ((EditText) dialog.findViewById(R.id.tagArtist)).getText().toString());
        assertEquals("First", ((EditText) dialog.findViewById(R.id.tagAlbum)).getText().toString());
        edit("Zulu", "Zoe", "Last");

        // A successful save closes the dialog.
        assertFalse(dialog.isShowing());
        assertEquals("Zulu", tag(alpha, FieldKey.TITLE));
        assertEquals("Zoe", tag(alpha, FieldKey.ARTIST));
        assertEquals("Last", tag(alpha, FieldKey.ALBUM));
        assertEquals("Beta", tag(beta, FieldKey.TITLE));
        // the MediaStore row changed, so the reloaded list is re-sorted and its letters follow
        assertEquals("Beta", title(screen, 0));
        assertEquals("Zulu", title(screen, 1));
        // After the re-sort, Beta sorts before Zulu, so the edited song is now at index 1.
        Song edited = MediaUtils.getSongs().get(1);
        assertEquals("Zoe", edited.getArtist());
        assertEquals("Last", edited.getAlbum());
        // Each letter maps to the first position whose title starts with it. Z maps to 1, and A is
        // gone because no title begins with A any more.
        assertEquals(Integer.valueOf(1), screen.letterIndex.get("Z"));
        assertNull(screen.letterIndex.get("A"));
    }

    @Test
    public void folderAndSearchMenusPickTheSongToEdit() throws Exception {
        TagEditorScreen screen = open();

        assertTrue(shadowOf(screen).clickMenuItem(R.id.folder));
        // The folder menu starts Mp3Picker for a result, and the screen takes the file to edit
        // from the result's "file_path" extra.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Mp3Picker.class.getName(), picker.getComponent().getClassName());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("file_path", beta.getAbsolutePath()));
        // Only the artist changes; the title and album are saved as the dialog loaded them.
        edit(null, "Folder Artist", null);
        assertEquals("Folder Artist", tag(beta, FieldKey.ARTIST));
        assertEquals("Ann", tag(alpha, FieldKey.ARTIST));

        File fresh = new File(beta.getParentFile(), "fresh.mp3");
        // This file has no provider row. Its title and length come from the metadata registered
        // for its path, which is what the screen must fall back on.
        TestHost.addUnscannedSong(fresh, mp3Frames(), "Fresh", 1045); // no MediaStore row yet
        assertTrue(shadowOf(screen).clickMenuItem(R.id.folder));
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("file_path", fresh.getAbsolutePath()));
        edit(null, "Fresh Artist", null);
        assertEquals("Fresh Artist", tag(fresh, FieldKey.ARTIST));

        assertTrue(shadowOf(screen).clickMenuItem(R.id.search));
        Intent search = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // The "Extra" value tells the search screen which caller asked.
        assertEquals("Tageditor", search.getStringExtra("Extra"));
        shadowOf(screen).receiveResult(search, Activity.RESULT_OK,
                new Intent().putExtra("Song", MediaUtils.getSongFromPath(alpha.getAbsolutePath())));
        edit(null, null, "Search Album");
        assertEquals("Search Album", tag(alpha, FieldKey.ALBUM));
        assertEquals("Second", tag(beta, FieldKey.ALBUM));
    }

    @Test
    public void emptyTitleOrUnwritableFileWritesNothing() throws Exception {
        TagEditorScreen screen = open();
        byte[] before = Files.readAllBytes(alpha.toPath());

        row(screen, 0).performClick();
        // A title of spaces only counts as empty. The dialog stays open with an error on that
        // field, and the file's bytes are unchanged.
        Dialog dialog = edit("   ", "Nobody", "Nothing");
        assertTrue(dialog.isShowing());
        assertNotNull(((EditText) dialog.findViewById(R.id.tagTitle)).getError());
        assertArrayEquals(before, Files.readAllBytes(alpha.toPath()));
        // Reloading from the provider shows that the row also kept its old title and artist.
        MediaUtils.refresh(screen);
        assertEquals("Alpha", MediaUtils.getSongs().get(0).getTitle());
        assertEquals("Ann", MediaUtils.getSongs().get(0).getArtist());

        // a file whose tags cannot be written keeps its MediaStore row as it was
        assertTrue(beta.delete());
        row(screen, 1).performClick();
        edit("Gamma", null, null);
        assertEquals("Could not write the tags of this file", ShadowToast.getTextOfLatestToast());
        MediaUtils.refresh(screen);
        assertEquals("Beta", MediaUtils.getSongs().get(1).getTitle());
    }
}

/*
 * Drives the music player screens against a real PlayerService, whose binder Robolectric hands
 * back for bindService, and reads playback state through the static PlayerController. setUp adds
 * four songs whose tags give two artists, two albums and two folders. It gives each a media info
 * of its length so the shadow player can prepare and complete it. Then it resets the controller's
 * static fields and reruns the application's onCreate so the service is bound anew. Tests open
 * screens through start and next, which record each controller for tearDown to pause. They check
 * queue, current song, repeat and shuffle state both on screen and on the service's fields.
 */
package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.SongGroupFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {
    private Application app;
    private PlayerService service;
    /**
     * Controllers of the screens started through start, paused in tearDown.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * Messages received by the controller's error listener; setUp adds errors::add right after
     * clearing the listener list.
     */
    private final List<String> errors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestHost.install();
        app = RuntimeEnvironment.getApplication();
        song("Alpha", "Ann", "First", "Music/a.mp3", 180000);
        song("Beta", "Bob", "Second", "Music/b.mp3", 120000);
        song("Gamma", "Ann", "First", "Podcasts/g.mp3", 60000);
        song("Delta", "Bob", "Second", "Podcasts/d.mp3", 90000);
        service = Robolectric.buildService(PlayerService.class).create().get();
        // A bindService for PlayerService now receives this instance's own binder, so the
        // controller drives the same service the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.onBind(null));
        // The controller keeps context, service and listeners in static fields; clearing them
        // keeps an earlier test's state out of this one.
        PlayerController.appContext = null;
        PlayerController.service = null;
        PlayerController.stateListeners.clear();
        PlayerController.errorListeners.clear();
        PlayerController.errorListeners.add(errors::add);
        app.onCreate(); // the app's start connects to the service
        idle();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : started) c.pause();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers the file with its tags and length, and gives the shadow player the same length.
     * This lets playback complete on the clock, which songsFollowEachOtherByRepeatMode relies on.
     */
    private File song(String title, String artist, String album, String path, long ms) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        TestHost.addSong(f, new byte[]{1, 2, 3}, title, artist, album, ms);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo((int) ms, 0));
        return f;
    }

    /**
     * Builds the activity through setup, records its controller and drains the looper so posted
     * binding and list work has run.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        idle();
        return c.get();
    }

    /**
     * Consumes the next intent started from the given activity, checks its target class and starts
     * it.
     */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String title() {
        return PlayerController.getCurrentSong().getTitle();
    }

    /**
     * The All tab lists by title (Alpha, Beta, Delta, Gamma), so position 1 is Beta and 3 is
     * Gamma. Scrolling first makes the view holder exist.
     */
    private MusicPlayer playFromAll(int position) {
        MusicPlayer player = start(MusicPlayer.class, null);
        RecyclerView list = player.findViewById(R.id.songList);
        list.scrollToPosition(position);
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
        return player;
    }

    /**
     * Tabs 1, 2 and 3 are artists, albums and folders; the fragment's view is read only after the
     * pager switched to it and the looper ran.
     */
    private static ListView groups(MusicPlayer player, int tab) {
        player.viewPager.setCurrentItem(tab);
        idle();
        SongGroupFragment f = (SongGroupFragment) ((MusicPlayer.TabPagerAdapter) player.viewPager.getAdapter()).fragments.get(tab);
        return f.getView().findViewById(R.id.groupList);
    }

    private static List<Object> items(ListView list) {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(list.getAdapter().getItem(i));
        return out;
    }

    /**
     * Depth-first search of the view tree for a TextView with exactly this text, used to spot the
     * repeat-mode message on screen.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void allTabPlaysFromTheTappedSongAndMiniplayerControlsIt() {
        // Tapping Beta queues all four songs and plays. The play button toggles, and skip moves to
        // the next title, Delta.
        MusicPlayer player = playFromAll(1);
        assertEquals(4, ((RecyclerView) player.findViewById(R.id.songList)).getAdapter().getItemCount());
        assertEquals(4, PlayerController.getQueue().size());
        assertTrue(PlayerController.isPlaying());
        assertEquals("Beta", text(player, R.id.textNowPlayingTitle));
        assertEquals("Bob", text(player, R.id.textNowPlayingDetail));
        player.findViewById(R.id.playButton).performClick();
        assertFalse(PlayerController.isPlaying());
        player.findViewById(R.id.playButton).performClick();
        assertTrue(PlayerController.isPlaying());
        player.findViewById(R.id.skipButton).performClick();
        idle();
        assertEquals("Delta", text(player, R.id.textNowPlayingTitle));
        player.findViewById(R.id.miniplayer).performClick();
        assertEquals("Delta", next(player, NowPlayingScreen.class).titleView.getText().toString());
    }

    @Test
    public void artistsAlbumsAndFoldersGroupTheSongs() {
        MusicPlayer player = start(MusicPlayer.class, null);
        ListView artists = groups(player, 1);
        // The artist rows are plain strings; tapping Bob queues his two songs in title order and
        // plays them.
        assertEquals(List.of("Ann", "Bob"), items(artists));
        artists.performItemClick(null, 1, 1);
        idle();
        assertEquals("[Beta, Delta]", titles(PlayerController.getQueue()));
        assertTrue(PlayerController.isPlaying());
        ListView albums = groups(player, 2);
        assertEquals(List.of("First", "Second"), items(albums));
        albums.performItemClick(null, 0, 0);
        idle();
        assertEquals("[Alpha, Gamma]", titles(PlayerController.getQueue()));
        ListView folders = groups(player, 3);
        // Folder rows are folder names; Podcasts opens FolderActivity with its songs sorted by
        // title.
        assertEquals(List.of("Music", "Podcasts"), items(folders));
        folders.performItemClick(null, 1, 1);
        FolderActivity folder = next(player, FolderActivity.class);
        assertEquals("[Delta, Gamma]", titles(folder.songs));
        assertEquals(2, folder.songList.getAdapter().getItemCount());
    }

    @Test
    public void folderListsASongWithoutTitle() throws Exception {
        // An empty title sorts before all others and still appears in the folder view.
        song("", "Bob", "Second", "Podcasts/u.mp3", 1000);
        com.MediaUtils.refresh(app);
        FolderActivity folder = start(FolderActivity.class, new Intent(app, FolderActivity.class).putExtra("clickedfolder", "Podcasts"));
        assertEquals("[, Delta, Gamma]", titles(folder.songs));
    }

    private static String titles(List<Song> songs) {
        List<String> t = new ArrayList<>();
        for (Song s : songs) t.add(s.getTitle());
        return t.toString();
    }

    @Test
    public void nowPlayingControlsThePlayer() {
        MusicPlayer player = playFromAll(0);
        player.findViewById(R.id.miniplayer).performClick();
        NowPlayingScreen now = next(player, NowPlayingScreen.class);
        assertEquals("Alpha", now.titleView.getText().toString());
        assertEquals("Ann", now.subtitleView.getText().toString());
        // The ring's maximum is the current song's length in milliseconds, 180000 for Alpha.
        assertEquals(180000, now.seekBar.getMax());
        now.playButton.performClick();
        assertFalse(PlayerController.isPlaying());
        now.playButton.performClick();
        assertTrue(PlayerController.isPlaying());
        now.nextButton.performClick();
        idle();
        assertEquals("Beta", now.titleView.getText().toString());
        // After prev the controller's art must no longer be the bitmap held here, so a song change
        // replaces the art.
        Bitmap betaArt = PlayerController.setAlbumArt(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        now.prevButton.performClick();
        assertNotSame(betaArt, PlayerController.getAlbumArt());
        idle();
        assertEquals("Alpha", now.titleView.getText().toString());

        // a touch at the ring's right side is a quarter of the song
        CircularSeekBar ring = now.seekBar;
        ring.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, ring.getWidth() - 1, ring.getHeight() / 2f, 0));
        idle();
        // A quarter of Alpha's 180000 ms is 45000, accepted within 1000 ms.
        assertEquals(45000, PlayerController.getPosition(), 1000);

        // The volume bar sets the music stream volume directly, one step per progress unit.
        now.volumeBar.setProgress(3);
        assertEquals(3, app.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));

        View root = now.getWindow().getDecorView();
        String[] says = {"Repeating this song", "Repeating all songs", "Repeat off"};
        // Each tap cycles off, one, all and back to off. says[(mode + 2) % 3] picks the message
        // for the new mode, so mode 1 gives index 0, Repeating this song. The button is drawn at
        // alpha 0x80 only when repeat is off.
        for (int mode : new int[]{1, 2, 0}) {
            now.repeatButton.performClick();
            idle();
            assertEquals(mode, service.repeat);
            assertTrue(shows(root, says[(mode + 2) % 3]));
            assertEquals(mode == 0 ? 0x80 : 0xFF, now.repeatButton.getImageAlpha());
        }
        PlayerController.cycleRepeatMode();
        PlayerController.cycleRepeatMode(); // all, as a newly opened screen shows it
        // A freshly started screen takes the mode from the controller, here all, so it draws the
        // button at full alpha.
        assertEquals(0xFF, start(NowPlayingScreen.class, null).repeatButton.getImageAlpha());

        // Share wraps an ACTION_SEND in a chooser whose stream is the current song's file, Alpha
        // again after prev.
        now.shareButton.performClick();
        Intent chooser = shadowOf(now).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/Music/a.mp3"));

        now.eqButton.performClick();
        EqualizerActivity eq = next(now, EqualizerActivity.class);
        LinearLayout bands = eq.findViewById(R.id.bandList);
        assertEquals(2 * 5, bands.getChildCount()); // a label and a bar for each of the 5 bands
    }

    @Test
    public void songsFollowEachOtherByRepeatMode() {
        playFromAll(3); // Gamma, the last
        // When the last song completes with repeat off, playback stops instead of wrapping.
        shadowOf(service.player).invokeCompletionListener();
        assertFalse(PlayerController.isPlaying()); // the queue ended
        PlayerController.cycleRepeatMode(); // one
        PlayerController.togglePlayPause();
        // In repeat one, completion replays the same song.
        shadowOf(service.player).invokeCompletionListener();
        assertEquals("Gamma", title());
        assertTrue(PlayerController.isPlaying());
        PlayerController.cycleRepeatMode(); // all
        // Repeat all wraps from the last song to the first.
        shadowOf(service.player).invokeCompletionListener();
        assertEquals("Alpha", title());
        idle();
        // Alpha lasts 180000 ms by its media info, so moving the clock one millisecond past that
        // lets the shadow player complete it and start Beta.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(180001));
        assertEquals("Beta", title());
        // a song the player cannot open is reported
        Song broken = new Song();
        broken.setTitle("Broken");
        broken.setPath("/nowhere.mp3");
        // A song with no file and no media info fails to open, and the controller reports a
        // message naming its title.
        PlayerController.setQueue(List.of(broken), 0);
        idle();
        assertTrue(errors.get(0).contains("Broken"));
    }

    @Test
    public void openedAudioFileIsQueuedAndShown() throws Exception {
        File beta = new File(Environment.getExternalStorageDirectory(), "Music/b.mp3");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(beta), "audio/mpeg");
        // A VIEW intent with an audio MIME type replaces the queue with just that song and plays
        // it.
        NowPlayingScreen now = start(NowPlayingScreen.class, view);
        assertEquals("Beta", now.titleView.getText().toString());
        assertEquals("[Beta]", titles(PlayerController.getQueue()));
        assertTrue(PlayerController.isPlaying());

        // opened when the app is not running: the screen comes before the service that the app's start binds
        PlayerController.appContext = null;
        PlayerController.service = null;
        app.onCreate();
        File alpha = new File(Environment.getExternalStorageDirectory(), "Music/a.mp3");
        ActivityController<NowPlayingScreen> waiting = Robolectric.buildActivity(NowPlayingScreen.class,
                new Intent(view).setDataAndType(Uri.fromFile(alpha), "audio/mpeg")).create();
        started.add(waiting);
        assertFalse(PlayerController.isServiceBound());
        waiting.start().resume();
        idle();
        assertEquals("[Alpha]", titles(PlayerController.getQueue()));
        assertEquals("Alpha", waiting.get().titleView.getText().toString());
        assertTrue(PlayerController.isPlaying());
        // with no MIME type the screen just shows what plays
        assertEquals("Alpha", start(NowPlayingScreen.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(beta))).titleView.getText().toString());

        // A text file named .mp3 cannot be played; the screen finishes already in onCreate and
        // shows the not-found message.
        File junk = new File(Environment.getExternalStorageDirectory(), "notes.mp3");
        java.nio.file.Files.write(junk.toPath(), "hello".getBytes());
        ActivityController<NowPlayingScreen> c = Robolectric.buildActivity(NowPlayingScreen.class,
                new Intent(view).setDataAndType(Uri.fromFile(junk), "audio/mpeg")).create();
        assertTrue(c.get().isFinishing());
        assertEquals(app.getString(R.string.message_play_error_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchRefreshAndShuffle() throws Exception {
        MusicPlayer player = start(MusicPlayer.class, null);
        shadowOf(player).clickMenuItem(R.id.search);
        SongSearchActivity search = next(player, SongSearchActivity.class);
        ((EditText) search.findViewById(R.id.searchText)).setText("TA");
        // TA matches Beta and Delta in any case. The rows are title strings; tapping Delta plays
        // it and closes the search.
        ListView found = search.findViewById(R.id.searchList);
        assertEquals(List.of("Beta", "Delta"), items(found));
        found.performItemClick(null, 1, 1);
        idle();
        assertEquals("Delta", title());
        assertTrue(search.isFinishing());

        song("Epsilon", "Eve", "Third", "Music/e.mp3", 30000);
        // Refresh rescans the library and picks up Epsilon, added after the screen opened.
        shadowOf(player).clickMenuItem(R.id.Refresh);
        idle();
        assertEquals(5, ((RecyclerView) player.findViewById(R.id.songList)).getAdapter().getItemCount());

        Setting setting = start(Setting.class, new Intent(app, Setting.class));
        // The settings switch turns shuffle on in the service.
        setting.findViewById(R.id.shuffleSwitch).performClick();
        assertTrue(service.shuffle);
        // Queue all five songs from position 0. With shuffle on, each skip must land on a
        // different position. Over 20 skips at least one must differ from the next in order,
        // (before + 1) % 5, where 4 wraps to 0.
        PlayerController.setQueue(new ArrayList<>(com.MediaUtils.getSongs()), 0);
        int jumps = 0;
        for (int i = 0; i < 20; i++) {
            int before = service.position;
            player.findViewById(R.id.skipButton).performClick();
            assertNotEquals(before, service.position);
            if (service.position != (before + 1) % 5) jumps++;
        }
        assertTrue(jumps > 0);
        assertEquals(5, PlayerController.getQueue().size());
    }
}

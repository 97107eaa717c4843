/*
 * Exercises the home screen under Robolectric, with each test starting from the same setup.
 * TestHost.install runs first, the static app list is emptied, and a local HTTP server answers the
 * app-list path. The JVM's HTTP proxy properties point at that server, so the app's request for
 * its fixed URL lands there. A finished-request listener on the application's request queue sets
 * listFetched, and awaitAppList polls that flag while pumping the main looper. The tests build
 * StartActivity, tap entries or menu items and inspect the intents it starts, its toasts and its
 * finishing state. tearDown stops the queue and the server and clears both proxy properties.
 */
package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.MediaUtils;
import com.facebook.ads.AdOptionsView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    /**
     * The order matters: tapAndAnswer compares the requested names with this array in order, and
     * its results array is matched to them by index.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private HttpServer server;
    /**
     * The handler reads this field at each request, so a test sets it before home() builds the
     * activity. The default empty JSON array gives an empty list.
     */
    private String appList = "[]";
    private boolean listFetched;

    @Before
    public void setUp() throws Exception {
        TestHost.install();
        StartActivity.apps.clear();
        // The app-list stand-in, reached through the proxy setting; the URL in the code stays.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/applist.php", exchange -> {
            byte[] body = appList.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length must be sent before the body is written, and it must equal the bytes
            // written.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // These lines must run after TestHost.install, which sets the proxy port to 9; here they
        // replace it with this server's port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // The listener matches on the URL's ending only. The network-error test relies on it also
        // firing when the request fails, since it still waits on listFetched.
        MyApplication.getInstance().getRequestQueue().addRequestFinishedListener(request -> {
            if (request.getUrl().endsWith("/api/applist.php")) {
                listFetched = true;
            }
        });
    }

    @After
    public void tearDown() {
        MyApplication.getInstance().getRequestQueue().stop();
        server.stop(0);
        // TestHost.install sets these again at the start of the next test.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private StartActivity home() {
        // setup() takes the activity through create, start, postCreate, resume and visible, so its
        // views are laid out and its start-up requests are already sent.
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    /**
     * Idling runs the work the click posted before the shadow is asked. The result is null when
     * nothing was started.
     */
    private Intent clickAndGetStarted(StartActivity home, int id) {
        home.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * The deadline is real time, ten seconds, not the looper's clock. Each 20 ms pass idles the
     * main looper so that results posted to it get handled; the last idle runs whatever was posted
     * just before the flag was seen.
     */
    private void awaitAppList() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!listFetched && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("the app list request finished", listFetched);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void grantedEntriesOpenTheirScreensThroughTheInterstitialOrDirectly() {
        StartActivity home = home();
        // The ad must be loaded by setup() for the interstitial path to be taken.
        assertTrue(home.interstitialAd.isAdLoaded());
        int[] entries = {R.id.songcutterLayout, R.id.MergeSongLayout, R.id.TagEditorLayout, R.id.SavedFilesLayout};
        Class<?>[] screens = {Mp3Cutter.class, MergeMp3.class, TagEditorScreen.class, SavedFile.class};
        for (int i = 0; i < entries.length; i++) {
            home.findViewById(entries[i]).performClick();
            // The screen's intent is already started before any idling, so showing the ad does not
            // hold back the navigation.
            assertFalse("the interstitial was shown", home.interstitialAd.isAdLoaded());
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            shadowOf(getMainLooper()).idle(); // its dismissal loads the next one
        }
        // The mixer entry is checked after the loop, while an ad is loaded again, to show that
        // this entry opens without using it.
        assertEquals(AudioMixer.class.getName(),
                clickAndGetStarted(home, R.id.songMixerLayout).getComponent().getClassName());
        assertTrue("the mixer skips the interstitial", home.interstitialAd.isAdLoaded());

        // No ad loaded: the screen opens at once.
        home.interstitialAd.destroy();
        // Once destroyed, the ad reports not loaded, so this tap takes the direct branch.
        home.findViewById(R.id.MergeSongLayout).performClick();
        assertEquals(MergeMp3.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // The player entry is hidden from API 28 on (the tests run API 35).
        assertEquals(View.GONE, home.findViewById(R.id.songPlayerLayout).getVisibility());
    }

    /** Taps the entry, answers the platform's storage permission request and gives what opened next. */
    private Intent tapAndAnswer(StartActivity home, int entry, int... results) {
        // Storage is denied in the calling test, so the tap starts the platform's permission
        // request instead of a screen.
        Intent request = clickAndGetStarted(home, entry);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        assertEquals(List.of(STORAGE), List.of(request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        // The results are index-aligned with STORAGE. For example, GRANTED then DENIED means the
        // write permission was refused, which counts as a refusal as a whole.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        shadowOf(getMainLooper()).idle();
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void entryAsksForStoragePermissionsAndStaysWhenRefused() {
        // This replaces the grant made by TestHost.install for this test only.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        StartActivity home = home();

        // Null means the refusal started nothing; the screen shows a toast and stays open.
        assertNull(tapAndAnswer(home, R.id.TagEditorLayout, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED));
        assertEquals("Allow Permission First !", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());

        // A second request on the same activity works because each request is registered under a
        // new key.
        Intent started = tapAndAnswer(home, R.id.songMixerLayout, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertEquals(AudioMixer.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aboutSendsTheStorePageIntent() {
        Intent started = clickAndGetStarted(home(), R.id.aboutLayout);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The store link is built from the running package's name, not from a fixed string.
        assertEquals("market://details?id=" + RuntimeEnvironment.getApplication().getPackageName(),
                started.getDataString());
    }

    @Test
    public void menuRefreshReloadsSongsAndSettingOpensSettings() throws Exception {
        StartActivity home = home();
        // The song is added after the activity exists, so only the Refresh action can have loaded
        // it.
        TestHost.addSong(new File(Environment.getExternalStorageDirectory(), "Music/alpha.mp3"), new byte[64],
                "Alpha", "Artist", "Album", 1000);
        assertTrue(home.toolbar.getMenu().performIdentifierAction(R.id.Refresh, 0));
        assertEquals(1, MediaUtils.getSongs().size());
        assertEquals("Alpha", MediaUtils.getSongs().get(0).getTitle());

        assertTrue(home.toolbar.getMenu().performIdentifierAction(R.id.Setting, 0));
        assertEquals(Setting.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void moreAppsListsTheServedAppsButThisOneAndATapOpensItsLink() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Three entries are served. The second one's link is this package's own store page, and
        // the list must drop it while keeping the other two in their order.
        appList = "[{\"apps_name\":\"Radio\",\"app_icon\":\"http://apps.example/r.png\",\"app_links\":\"market://details?id=com.other.radio\"},"
                + "{\"apps_name\":\"Self\",\"app_icon\":\"http://apps.example/s.png\",\"app_links\":\"market://details?id=" + pkg + "\"},"
                + "{\"apps_name\":\"Notes\",\"app_icon\":\"http://apps.example/n.png\",\"app_links\":\"https://example.org/notes\"}]";
        StartActivity home = home();
        awaitAppList();
        List<String> names = new ArrayList<>();
        for (com.AppItem item : StartActivity.apps) {
            names.add(item.getName());
        }
        assertEquals(List.of("Radio", "Notes"), names);
        RecyclerView list = home.findViewById(R.id.recyclerView1);
        assertEquals(2, list.getAdapter().getItemCount());
        // The second child is the second remaining entry, Notes, so the tap opens its https link.
        list.getChildAt(1).performClick();
        assertEquals("https://example.org/notes", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void networkErrorLeavesTheAppListEmpty() throws Exception {
        // Stopping the server first leaves the proxy port closed, so the request fails and the
        // list stays empty.
        server.stop(0);
        StartActivity home = home();
        awaitAppList();
        assertTrue(StartActivity.apps.isEmpty());
        assertEquals(0, ((RecyclerView) home.findViewById(R.id.recyclerView1)).getAdapter().getItemCount());
    }

    @Test
    public void nativeAdIsRenderedIntoItsContainer() {
        ViewGroup container = home().findViewById(R.id.native_ad_container);
        // Exactly one child means the ad layout was inflated into the container once.
        assertEquals(1, container.getChildCount());
        assertNotNull(container.findViewById(R.id.native_ad_title));
        ViewGroup choices = container.findViewById(R.id.ad_choices_container);
        assertTrue(choices.getChildAt(0) instanceof AdOptionsView);
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        StartActivity home = home();
        // The first press only arms the exit and shows the toast.
        home.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());

        // 2100 ms is past the two-second window, so the next press counts as a first press again.
        // The one after it falls inside the window and finishes the activity.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100));
        home.onBackPressed();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}

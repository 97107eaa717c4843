/*
 * Runs as a program rather than in a test suite. main hands its single test method to JUnitCore,
 * so the class's runner, graphics mode and screen qualifiers build the Android environment, and
 * the exit status reports success or failure. The start method installs the host, serves the
 * app-list JSON and icon files from a local server reached through the proxy properties, and
 * builds the splash. It then builds the home screen with the exact intent the splash sent. The
 * main looper is pumped for two seconds of real time so that network answers and image loads land
 * before the screen is drawn to a PNG and its visible entries and fetched apps are printed.
 */
package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.AppItem;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The start example, not a test: the README's start command runs main(), which does the host's part
 * under Robolectric. It sets up the stand-ins (media provider, granted storage, an app-list server
 * reached through the JVM's proxy setting), launches StartupScreen, lets its fades run into
 * StartActivity, saves target/home.png and prints the home screen's entries.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    public static void main(String[] args) {
        // Request.method selects only start, but the class annotations still apply.
        Result result = new JUnitCore().run(Request.method(StartApp.class, "start"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 0 only when start passed. A failure's stack trace is printed first,
        // so the cause is visible.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The app-list stand-in: the JSON array at the app's URL path and the icons it names. */
    private static HttpServer appListStandIn() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The icon URLs name the host apps.example. Because of the proxy, they reach this server
        // under /icons/.
        String json = "[{\"apps_name\":\"Radio FM\",\"app_icon\":\"http://apps.example/icons/ic_tune.png\","
                + "\"app_links\":\"market://details?id=com.example.radio\"},"
                + "{\"apps_name\":\"Mp3 Studio\",\"app_icon\":\"http://apps.example/icons/musicfolder.png\","
                + "\"app_links\":\"market://details?id=com.zenverix.mp3merger.mp3cutter.mp3musiceditor\"},"
                + "{\"apps_name\":\"Voice Notes\",\"app_icon\":\"http://apps.example/icons/artist.png\","
                + "\"app_links\":\"market://details?id=com.example.notes\"}]";
        // No Content-Type header is sent here.
        server.createContext("/api/applist.php", exchange -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/icons/", exchange -> {
            // Only the last path segment is kept, so /icons/ic_tune.png reads
            // src/main/res/drawable/ic_tune.png. That path is relative to the working directory,
            // so the program must run from the module folder.
            String name = new File(exchange.getRequestURI().getPath()).getName();
            byte[] body = Files.readAllBytes(new File("src/main/res/drawable", name).toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /**
     * Unlike idleFor, this waits in real time. That lets replies from other threads arrive between
     * idles.
     */
    private static void runMainLooperFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void start() throws Exception {
        TestHost.install();
        HttpServer server = appListStandIn();
        System.setProperty("http.proxyHost", "127.0.0.1");
        // This replaces the closed port 9 that TestHost.install set.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        StartupScreen splash = Robolectric.buildActivity(StartupScreen.class).setup().get();
        // setup() makes the splash visible, and under that the fade chain completes and starts the
        // home intent, as StartupScreenTest checks.
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("Splash finished: " + splash.isFinishing() + ", opened " + next.getComponent().getShortClassName());
        // Passing the splash's intent gives the home screen the same extras a real launch would.
        StartActivity home = Robolectric.buildActivity(StartActivity.class, next).setup().get();
        runMainLooperFor(2000);

        View decor = home.getWindow().getDecorView();
        // The size comes from the class qualifiers: 360 by 640 dp at xhdpi's factor of 2, about
        // 720 by 1280 pixels.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode is what makes this draw produce real pixels.
        decor.draw(new Canvas(shot));
        // The path is relative to the working directory, and the target folder must already exist
        // for the stream to open.
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());

        System.out.println("Home entries:");
        int[] entries = {R.id.songcutterLayout, R.id.MergeSongLayout, R.id.TagEditorLayout, R.id.SavedFilesLayout,
                R.id.songMixerLayout, R.id.songPlayerLayout, R.id.aboutLayout};
        for (int id : entries) {
            LinearLayout entry = home.findViewById(id);
            // Entries set to GONE are skipped. Each entry's first child is cast to Button, so
            // every listed layout must start with one.
            if (entry.getVisibility() == View.VISIBLE) {
                System.out.println("  " + ((Button) entry.getChildAt(0)).getText());
            }
        }
        System.out.println("More apps:");
        for (AppItem app : StartActivity.apps) {
            System.out.println("  " + app.getName() + " -> " + app.getLink());
        }
        server.stop(0);
    }
}

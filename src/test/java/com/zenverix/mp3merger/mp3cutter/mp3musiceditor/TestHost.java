package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import host.MediaProviderStandIn;

/** What the host gives the app in the tests: the media stand-in, granted permissions, songs. */
public final class TestHost {
    private TestHost() {
    }

    /** Registers the media and contacts stand-ins and grants the storage permissions. */
    public static void install() {
        Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");
        Robolectric.setupContentProvider(host.ContactsProviderStandIn.class, "com.android.contacts");
        // FileProvider keeps the storage roots it first saw, and each test has a fresh storage folder
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // No run reaches outside this machine: the home screen's app list request meets a closed local port
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Taps an entry of the home screen, as a person does after the splash; gives what it opens. */
    public static Intent openFromHome(int entryId) {
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        home.findViewById(entryId).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return Shadows.shadowOf(home).getNextStartedActivity();
    }

    /** Adds a contact to the contacts stand-in; returns its uri. */
    public static Uri addContact(String name) {
        ContentValues values = new ContentValues();
        values.put(android.provider.ContactsContract.Contacts.DISPLAY_NAME, name);
        return RuntimeEnvironment.getApplication().getContentResolver()
                .insert(android.provider.ContactsContract.Contacts.CONTENT_URI, values);
    }

    /** Writes bytes to file (making its folders) and gives it a MediaStore row. */
    public static Uri addSong(File file, byte[] bytes, String title, String artist, String album, long durationMs)
            throws IOException {
        write(file, bytes);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.ALBUM_ID, Math.abs(album.hashCode()) % 1000);
        values.put(MediaStore.Audio.Media.ARTIST_ID, Math.abs(artist.hashCode()) % 1000);
        values.put(MediaStore.Audio.Media.DURATION, durationMs);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        Application app = RuntimeEnvironment.getApplication();
        return app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Writes a file that MediaStore has no row of yet, which the platform reads as audio of that title and length. */
    public static void addUnscannedSong(File file, byte[] bytes, String title, long durationMs) throws IOException {
        write(file, bytes);
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(durationMs));
    }

    private static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }
}

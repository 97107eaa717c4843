package com;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.zenverix.mp3merger.mp3cutter.mp3musiceditor.Song;

/**
 * The picture embedded in a song's file.
 */
public final class AlbumArtLoader {
    private AlbumArtLoader() {
    }

    /** The song's embedded picture, or null when it has none or its file cannot be read. */
    public static Bitmap getAlbumArt(Song song) {
        if (song == null || song.getPath() == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(song.getPath());
            byte[] picture = retriever.getEmbeddedPicture();
            return picture == null ? null : BitmapFactory.decodeByteArray(picture, 0, picture.length);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}

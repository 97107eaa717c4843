/*
 * Holds one song read from MediaStore; cursor strings go in through setters that parse ids and
 * duration. The Parcelable methods write and read the same fields in the same order: the ids, text
 * fields, duration and the selected flag, but not the art. Equality uses the id and the path
 * together, and the hash uses the path when there is one.
 */
package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * One audio row of MediaStore. The setters take the cursor's strings.
 */
public class Song implements Parcelable {
    /**
     * -1 means no id, and it is also what parseLong gives for a missing or non-numeric value.
     * Because the setters only store parseLong's result, id and albumId are never null.
     */
    private Long id = -1L;
    private Long albumId = -1L;
    private String artistId;
    private String title;
    private String artist;
    private String album;
    private String path;
    private long duration;
    private boolean selected;
    /**
     * The art fields are not parceled, so a Song sent through an Intent arrives with both set to
     * null.
     */
    private byte[] embeddedArt;
    private Bitmap albumArt;

    public Song() {
    }

    /**
     * Must read fields in the exact order writeToParcel writes them, or every later field shifts.
     */
    protected Song(Parcel in) {
        id = in.readLong();
        albumId = in.readLong();
        artistId = in.readString();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        path = in.readString();
        duration = in.readLong();
        selected = in.readInt() != 0;
    }

    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(albumId);
        dest.writeString(artistId);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(path);
        dest.writeLong(duration);
        dest.writeInt(selected ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns -1 for null or non-numeric text instead of throwing, so a bad cursor value does not
     * stop a song from loading.
     */
    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException | NullPointerException e) {
            return -1;
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(String id) {
        this.id = parseLong(id);
    }

    /** The MediaStore row id. */
    public Long getMediaId() {
        return id;
    }

    public Long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = parseLong(albumId);
    }

    public void setArtistId(String artistId) {
        this.artistId = artistId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** The file's name, as the list shows it. */
    public String getFileName() {
        // Falls back to the title when there is no path.
        return path == null ? title : new File(path).getName();
    }

    /** Milliseconds. */
    public long getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        // Negative or unparsable durations are stored as 0.
        this.duration = Math.max(0, parseLong(duration));
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public byte[] getEmbeddedArt() {
        return embeddedArt;
    }

    public void setEmbeddedArt(byte[] embeddedArt) {
        this.embeddedArt = embeddedArt;
    }

    public Bitmap getAlbumArt() {
        return albumArt;
    }

    public void setAlbumArt(Bitmap albumArt) {
        this.albumArt = albumArt;
    }

    /**
     * Two songs are equal only if both the id and the path match; a null path matches only another
     * null path.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Song)) return false;
        Song other = (Song) o;
        return id.equals(other.id) && (path == null ? other.path == null : path.equals(other.path));
    }

    /**
     * Equal songs share a path, or both have a null path and the same id, so this hash agrees with
     * equals.
     */
    @Override
    public int hashCode() {
        return path == null ? id.hashCode() : path.hashCode();
    }
}

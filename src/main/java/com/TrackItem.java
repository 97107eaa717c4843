package com;

/**
 * One song on its way through the mixer: its ids, the file to read and its MIME type.
 */
public class TrackItem {
    public Long songId;
    public Long mediaId;
    public String path;
    public String mimeType;
}

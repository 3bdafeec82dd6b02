/*
 * An immutable playlist track. hasFile separates live streams from tracks with a downloadable
 * file, and the screen uses it to decide whether a track's info needs its file.
 */
package com.lorvivex.murottalalquran30juz;

/** One track of a playlist. */
public class AudioItem {
    /** A track of this type is a live stream: it has no file to cache or to read tags from. */
    static final String TYPE_STREAM = "stream";

    /** The URI of the track's audio file. */
    public final String uri;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String uri, String title, String description, String type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    boolean hasFile() {
        return !TYPE_STREAM.equals(type);
    }
}

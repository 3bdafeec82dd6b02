/*
 * Reads a file's artist, album and year tags with MediaMetadataRetriever on AsyncTask's background
 * thread. It then reports on the main thread: the listener gets a TrackInfo, or the failed
 * runnable runs when the source cannot be opened.
 */
package com.lorvivex.murottalalquran30juz;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** A track's tags, read from its audio file; a tag the file lacks is empty. */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    private TrackInfo(MediaMetadataRetriever retriever) {
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata gives null for a tag the file lacks, and null becomes "".
        return value != null ? value : "";
    }

    /**
     * Reads the file's tags off the main thread, then, on the main thread, hands them to the
     * listener or runs failed when the file cannot be read.
     */
    static void read(final String path, final TrackInfoListener listener, final Runnable failed) {
        new AsyncTask<Void, Void, TrackInfo>() {
            @Override
            protected TrackInfo doInBackground(Void... none) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                // setDataSource throws IllegalArgumentException for a path it cannot open.
                // Catching RuntimeException turns that, and any error while reading the tags, into
                // null, which makes failed run.
                try {
                    retriever.setDataSource(path);
                    return new TrackInfo(retriever);
                } catch (RuntimeException e) {
                    return null;
                } finally {
                    // The retriever is released on every path; the catch exists because release
                    // may throw a checked IOException.
                    try {
                        retriever.release();
                    } catch (IOException ignore) {
                    }
                }
            }

            @Override
            protected void onPostExecute(TrackInfo info) {
                if (info != null) {
                    listener.onTrackInfoLoaded(info);
                } else {
                    failed.run();
                }
            }
        }.execute();
    }
}

/*
 * Runnable that starts streaming one AudioItem without track info, like the track-info callback
 * but with empty title, artist, album and comment.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578956900_c829478539_c5acb156a7$18 implements Runnable {
    private final AudioItem item;
    private final Audioplayer_1578956900_c829478539_c5acb156a7 outer;
    Audioplayer_1578956900_c829478539_c5acb156a7$18 (final Audioplayer_1578956900_c829478539_c5acb156a7 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);

        outer.stopPlayback();
        // Progress is reset here before the fields change, whereas the track-info callback resets
        // it last.
        outer.resetProgress();

        // Create new track
        outer.trackUrl = item.url;
        outer.trackTitle = "";
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackComment = "";
        outer.trackDescription = item.description;
        outer.updateTrackInfo();
        outer.streamRequested = true;

        outer.showDialog(2);
    }
}

/*
 * Track-info callback for one AudioItem that switches the outer player to stream that item: it
 * removes dialog 3, stops playback, fills the track fields, marks a stream as requested and shows
 * dialog 2.
 */
package com.lorvivex.murottalalquran30juz;

// Local implementation of a TrackInfoListener.
final class Audioplayer_1578956900_c829478539_c5acb156a7$17 implements TrackInfoListener {
    private final AudioItem item;
    private final Audioplayer_1578956900_c829478539_c5acb156a7 outer;
    Audioplayer_1578956900_c829478539_c5acb156a7$17 (final Audioplayer_1578956900_c829478539_c5acb156a7 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        outer.removeDialog(3);

        outer.stopPlayback();

        // Create new track.
        outer.trackUrl = item.url;
        // A null info still starts the stream; only the title, artist and album fall back to empty
        // strings.
        if (info != null) {
            outer.trackTitle = info.title;
            outer.trackArtist = info.artist;
            outer.trackAlbum = info.album;
        } else {
            outer.trackTitle = "";
            outer.trackArtist = "";
            outer.trackAlbum = "";
        }
        outer.trackComment = "";
        outer.trackDescription = item.description;
        // updateTrackInfo runs after every field is set, so it sees the new URL and description.
        outer.updateTrackInfo();
        outer.streamRequested = true;
        outer.resetProgress();

        outer.showDialog(2);
    }
}

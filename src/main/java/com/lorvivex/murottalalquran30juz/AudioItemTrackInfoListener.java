/*
 * Copies a track-info callback into the activity's info fields, then closes dialog 3 and opens
 * dialog 2 to show them.
 */
package com.lorvivex.murottalalquran30juz;

/**
 * Receives the track information for an item and shows it in a dialog.
 */
final class AudioItemTrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final AudioPlayerActivity activity;

    AudioItemTrackInfoListener(AudioPlayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        AudioPlayerActivity.access$5300(activity);

        activity.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and genre blanked to empty
        // strings.
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        } else activity.infoArtist = activity.infoAlbum = activity.infoGenre = "";
        activity.infoExtra = "";
        // Title and subtitle always come from the item, never from trackInfo.
        activity.infoSubtitle = item.subtitle;
        AudioPlayerActivity.access$5100(activity);

        activity.infoDialogRequested = true;
        AudioPlayerActivity.access$5500(activity);
        activity.showDialog(2);
    }

}

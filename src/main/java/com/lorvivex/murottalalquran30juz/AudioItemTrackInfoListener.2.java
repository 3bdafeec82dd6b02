/*
 * Receives fetched track info for an AudioItem and makes that item the activity's selected track,
 * following the same steps as AudioItemRunnable but filling title, artist and album from the
 * TrackInfo when one arrives.
 */
package com.lorvivex.murottalalquran30juz;

final class AudioItemTrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final AudioplayerActivity owner;

    AudioItemTrackInfoListener(AudioplayerActivity owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearPendingState();
        owner.selectedUrl = item.url;
        // A null TrackInfo falls back to blank fields, so the selection still goes ahead with only
        // the url and type.
        if (trackInfo != null) {
            owner.selectedTitle = trackInfo.title;
            owner.selectedArtist = trackInfo.artist;
            owner.selectedAlbum = trackInfo.album;
        } else {
            owner.selectedTitle = "";
            owner.selectedArtist = "";
            owner.selectedAlbum = "";
        }
        owner.selectedImage = "";
        owner.selectedType = item.type;
        owner.applySelectedTrack();
        owner.trackSelected = true;
        owner.updateViews();
        owner.showDialog(2);
    }
}

/*
 * Selects an AudioItem on the activity without track metadata: it clears pending state, takes the
 * item's url and type, blanks title, artist, album and image, then applies the selection,
 * refreshes the views and shows dialog 2.
 */
package com.lorvivex.murottalalquran30juz;

final class AudioItemRunnable implements Runnable {
    final AudioItem item;
    final AudioplayerActivity owner;

    AudioItemRunnable(AudioplayerActivity owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearPendingState();
        owner.selectedUrl = item.url;
        owner.selectedTitle = "";
        owner.selectedArtist = "";
        owner.selectedAlbum = "";
        owner.selectedImage = "";
        owner.selectedType = item.type;
        owner.applySelectedTrack();
        owner.trackSelected = true;
        owner.updateViews();
        owner.showDialog(2);
    }
}

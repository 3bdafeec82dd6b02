/*
 * Receives fetched track info for one AudioItem and shows it in the owner's info dialog. Title and
 * description come from the item, and artist, album and year from the TrackInfo; comment stays
 * blank. Fields are cleared, filled and formatted, then marked ready before the views refresh and
 * the dialog opens.
 */
package com.lorvivex.murottalalquran30juz;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audioplayer_1578956896_760c47ebd5_8a47823194 owner;
    final AudioItem item;

    TrackInfoLoadedListener(final Audioplayer_1578956896_760c47ebd5_8a47823194 activity,
            final AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        // Dialog 3: loading track info, dialog 2: track info
        owner.removeDialog(Audioplayer_1578956896_760c47ebd5_8a47823194.DIALOG_LOADING_TRACK_INFO);
        owner.clearTrackInfo();
        owner.infoTitle = item.title;
        // A null TrackInfo still opens the dialog, with those three fields set to empty strings.
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoDescription = item.description;
        owner.formatTrackInfo();
        owner.trackInfoReady = true;
        // Views refresh after the fields are filled, unlike ShowTrackDetailsRunnable, which
        // refreshes them before.
        owner.updateViews();
        owner.showDialog(Audioplayer_1578956896_760c47ebd5_8a47823194.DIALOG_TRACK_INFO);
    }
}

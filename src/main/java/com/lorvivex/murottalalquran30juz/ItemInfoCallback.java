/*
 * Fills the player's info fields for one audio item once track info arrives, then shows the info
 * dialog.
 */
package com.lorvivex.murottalalquran30juz;

final class ItemInfoCallback implements TrackInfoListener {

    final Audioplayer_1578956898_fef18962a0_cb7e5a7cde outer;
    final AudioItem item;

    ItemInfoCallback(Audioplayer_1578956898_fef18962a0_cb7e5a7cde plyr, AudioItem itm) {
        outer = plyr;
        item = itm;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audioplayer_1578956898_fef18962a0_cb7e5a7cde.access$5300(outer);
        outer.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // instead of keeping values from an earlier item.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        // The comment is cleared in both branches; only the title and description come from the
        // item.
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1578956898_fef18962a0_cb7e5a7cde.access$5100(outer);
        outer.infoDialogShown = true;
        Audioplayer_1578956898_fef18962a0_cb7e5a7cde.access$5500(outer);
        outer.showDialog(2);

    }
}

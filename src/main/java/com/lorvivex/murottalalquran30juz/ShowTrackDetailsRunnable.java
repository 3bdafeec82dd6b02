/*
 * Shows the track-info dialog for one AudioItem from its title and description alone, with artist,
 * album, year and comment blank. It closes the loading dialog, clears and redraws the owner's
 * views, fills and formats the fields, marks them ready, then opens the info dialog.
 */
package com.lorvivex.murottalalquran30juz;

final class ShowTrackDetailsRunnable implements Runnable {
    final Audioplayer_1578956896_760c47ebd5_8a47823194 owner;
    final AudioItem item;

    ShowTrackDetailsRunnable(final Audioplayer_1578956896_760c47ebd5_8a47823194 owner,
            final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3: loading track info, dialog 2: track info
        owner.removeDialog(Audioplayer_1578956896_760c47ebd5_8a47823194.DIALOG_LOADING_TRACK_INFO);
        owner.clearTrackInfo();
        owner.updateViews();
    	owner.infoTitle = item.title;
    	owner.infoArtist = "";
    	owner.infoAlbum = "";
    	owner.infoYear = "";
    	owner.infoComment = "";
    	owner.infoDescription = item.description;
    	owner.formatTrackInfo();
    	// Set after formatting and before showDialog, so the dialog is built from finished fields.
    	owner.trackInfoReady = true;
    	owner.showDialog(Audioplayer_1578956896_760c47ebd5_8a47823194.DIALOG_TRACK_INFO);
    }
}

/*
 * Shows the info dialog for one audio item using only its title and description, with no track
 * lookup.
 */
package com.lorvivex.murottalalquran30juz;

final class ItemLoadRunnable implements Runnable {

    final Audioplayer_1578956898_fef18962a0_cb7e5a7cde outer;
    final AudioItem item;

    ItemLoadRunnable(Audioplayer_1578956898_fef18962a0_cb7e5a7cde plyr, AudioItem itm) {
        outer = plyr;
        item = itm;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1578956898_fef18962a0_cb7e5a7cde.access$5300(outer);
        // Unlike ItemInfoCallback, access$5500 runs here before the info fields are filled in.
        Audioplayer_1578956898_fef18962a0_cb7e5a7cde.access$5500(outer);
        outer.infoTitle = item.title;
        // The other fields are cleared so values from an earlier item do not show in the dialog.
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1578956898_fef18962a0_cb7e5a7cde.access$5100(outer);
        outer.infoDialogShown = true;
        outer.showDialog(2);
    }

}

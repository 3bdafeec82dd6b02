/*
 * When track info arrives for one AudioItem, closes dialog 3, fills the player's info fields from
 * the item and the TrackInfo, and opens dialog 2 with showingTrackInfo set.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578956896_cc6bb4c5a2_c8d2b8cf59$17
implements TrackInfoListener {
    final AudioItem val$item;
    final Audioplayer_1578956896_cc6bb4c5a2_c8d2b8cf59 this$0;

    Audioplayer_1578956896_cc6bb4c5a2_c8d2b8cf59$17(Audioplayer_1578956896_cc6bb4c5a2_c8d2b8cf59 player, AudioItem audioItem) {
        this.this$0 = player;
        this.val$item = audioItem;
    }

    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1578956896_cc6bb4c5a2_c8d2b8cf59.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        // A null TrackInfo still opens the dialog, with artist, album and genre set to empty
        // strings so no values remain from a previous track.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.val$item.url;
        // access$5100 runs only after all info fields are set, and access$5500 only after
        // showingTrackInfo, both before showDialog.
        Audioplayer_1578956896_cc6bb4c5a2_c8d2b8cf59.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audioplayer_1578956896_cc6bb4c5a2_c8d2b8cf59.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}

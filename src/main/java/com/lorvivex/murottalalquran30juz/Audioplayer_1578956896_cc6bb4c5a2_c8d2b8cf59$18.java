/*
 * Shows dialog 2 for one AudioItem using only its title and url, with artist, album, genre and
 * comment cleared to empty strings.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578956896_cc6bb4c5a2_c8d2b8cf59$18
implements Runnable {
    final AudioItem val$item;
    final Audioplayer_1578956896_cc6bb4c5a2_c8d2b8cf59 this$0;

    Audioplayer_1578956896_cc6bb4c5a2_c8d2b8cf59$18(Audioplayer_1578956896_cc6bb4c5a2_c8d2b8cf59 player, AudioItem audioItem) {
        this.this$0 = player;
        this.val$item = audioItem;
    }

    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1578956896_cc6bb4c5a2_c8d2b8cf59.access$5300(this.this$0);
        // Unlike the TrackInfoListener path, access$5500 is called here before the info fields are
        // filled and before showingTrackInfo is set.
        Audioplayer_1578956896_cc6bb4c5a2_c8d2b8cf59.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.val$item.url;
        Audioplayer_1578956896_cc6bb4c5a2_c8d2b8cf59.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}

/*
 * Runnable that fills the player's info fields for one item with only its title and URL, leaving
 * the rest empty, and then shows dialog 2.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578956896_68dd98933a_d75372d7fa$18 implements Runnable {
    final Audioplayer_1578956896_68dd98933a_d75372d7fa outer;
    final AudioItem item;

    Audioplayer_1578956896_68dd98933a_d75372d7fa$18(Audioplayer_1578956896_68dd98933a_d75372d7fa player, AudioItem audioitem) {
        outer = player;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1578956896_68dd98933a_d75372d7fa.access$5300(outer);
        // Unlike the track-info callback, access$5500 runs here before the fields are filled and
        // before infoReady is set.
        Audioplayer_1578956896_68dd98933a_d75372d7fa.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoUrl = item.url;
        Audioplayer_1578956896_68dd98933a_d75372d7fa.access$5100(outer);
        outer.infoReady = true;
        outer.showDialog(2);
    }
}

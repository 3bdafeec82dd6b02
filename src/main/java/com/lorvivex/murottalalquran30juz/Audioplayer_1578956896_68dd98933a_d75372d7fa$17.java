/*
 * Track-info callback for one AudioItem that fills the player's info fields and then shows dialog
 * 2.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578956896_68dd98933a_d75372d7fa$17 implements TrackInfoListener {
    final Audioplayer_1578956896_68dd98933a_d75372d7fa outer;
    final AudioItem item;

    Audioplayer_1578956896_68dd98933a_d75372d7fa$17(Audioplayer_1578956896_68dd98933a_d75372d7fa player, AudioItem audioitem) {
        outer = player;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Audioplayer_1578956896_68dd98933a_d75372d7fa.access$5300(outer);
        outer.infoTitle = item.title;
        // A null trackinfo leaves artist, album and year as empty strings, while title and URL
        // always come from the item.
        if(trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoYear = trackinfo.year;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoUrl = item.url;
        Audioplayer_1578956896_68dd98933a_d75372d7fa.access$5100(outer);
        // infoReady is set after access$5100 and before access$5500 and showDialog(2).
        outer.infoReady = true;
        Audioplayer_1578956896_68dd98933a_d75372d7fa.access$5500(outer);
        outer.showDialog(2);
    }
}

/*
 * Runnable that opens the details for one audio item with no track info: only title and path come
 * from the item, the other detail fields are blanked, and dialog 2 replaces dialog 3.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578956899_bdbe1a816e_704d76c13a$18
    implements Runnable
{
    final AudioItem item;
    final Audioplayer_1578956899_bdbe1a816e_704d76c13a player;

    Audioplayer_1578956899_bdbe1a816e_704d76c13a$18(Audioplayer_1578956899_bdbe1a816e_704d76c13a player, AudioItem audioitem)
    {
    	this.player = player;
    	item = audioitem;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Audioplayer_1578956899_bdbe1a816e_704d76c13a.resetDisplay(player);
        // Playback state is cleared here before the fields are filled, whereas the track-info
        // listener clears it afterwards.
        Audioplayer_1578956899_bdbe1a816e_704d76c13a.clearPlaybackState(player);
        player.detailsTitle = item.title;
        player.detailsArtist = "";
        player.detailsAlbum = "";
        player.detailsYear = "";
        player.detailsComment = "";
        player.detailsPath = item.path;
        Audioplayer_1578956899_bdbe1a816e_704d76c13a.showTrackDetails(player);
        player.showingTrackDetails = true;
        player.showDialog(2);
    }
}

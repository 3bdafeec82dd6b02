/*
 * Fills the player's details fields once track info arrives for one audio item, then swaps dialog
 * 3 for dialog 2. Title and path always come from the item; artist, album and year come from the
 * track info when it is present.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578956899_bdbe1a816e_704d76c13a$17
    implements TrackInfoListener
{
    final AudioItem item;
    final Audioplayer_1578956899_bdbe1a816e_704d76c13a player;

    Audioplayer_1578956899_bdbe1a816e_704d76c13a$17(Audioplayer_1578956899_bdbe1a816e_704d76c13a player, AudioItem audioitem)
    {
    	this.player = player;
    	item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        player.removeDialog(3);
        Audioplayer_1578956899_bdbe1a816e_704d76c13a.resetDisplay(player);
        player.detailsTitle = item.title;
        // A null trackinfo still opens the details, with artist, album and year set to empty
        // strings and the comment always empty.
        if(trackinfo != null)
        {
            player.detailsArtist = trackinfo.artist;
            player.detailsAlbum = trackinfo.album;
            player.detailsYear = trackinfo.year;
        } else
        {
            player.detailsArtist = "";
            player.detailsAlbum = "";
            player.detailsYear = "";
        }
        player.detailsComment = "";
        player.detailsPath = item.path;
        Audioplayer_1578956899_bdbe1a816e_704d76c13a.showTrackDetails(player);
        player.showingTrackDetails = true;
        Audioplayer_1578956899_bdbe1a816e_704d76c13a.clearPlaybackState(player);
        player.showDialog(2);
    }
}

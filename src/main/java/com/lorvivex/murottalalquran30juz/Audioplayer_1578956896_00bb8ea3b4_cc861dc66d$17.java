/*
 * Track-info callback for one AudioItem: it removes dialog 3, resets the owner's track state and
 * fills the owner's info fields from the item and the received TrackInfo. It then refreshes the
 * view, stops playback and shows dialog 2.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578956896_00bb8ea3b4_cc861dc66d$17 implements TrackInfoListener
{
    final Audioplayer_1578956896_00bb8ea3b4_cc861dc66d owner;
    final AudioItem item;

    Audioplayer_1578956896_00bb8ea3b4_cc861dc66d$17(final Audioplayer_1578956896_00bb8ea3b4_cc861dc66d owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        Audioplayer_1578956896_00bb8ea3b4_cc861dc66d.resetTrackState(owner);
        owner.infoTitle = item.title;

        // A null TrackInfo leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null)
        {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        }
        else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }

        owner.infoComment = "";
        owner.infoDescription = item.description;
        // Called after every info field is set so the view shows this track; trackInfoShown is set
        // only after the refresh.
        Audioplayer_1578956896_00bb8ea3b4_cc861dc66d.refreshTrackView(owner);
        owner.trackInfoShown = true;
        Audioplayer_1578956896_00bb8ea3b4_cc861dc66d.stopPlayback(owner);
        owner.showDialog(2);
    }
}

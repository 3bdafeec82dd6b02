/*
 * Receives track info for one item and fills the player's track fields from it, using empty
 * strings when none is given. It then refreshes the track view, marks the info as loaded, stops
 * playback and swaps dialog 3 for dialog 2.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578956897_0dcf2ef0a1_7611e371a6$17 implements TrackInfoListener
{

    final Audioplayer_1578956897_0dcf2ef0a1_7611e371a6 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audioplayer_1578956897_0dcf2ef0a1_7611e371a6.clearTrackInfo(this$0);
        this$0.trackTitle = val$item.title;
        // A null TrackInfo blanks the artist, album and genre. Title and URL always come from the
        // item.
        if (trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackGenre = trackinfo.genre;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        this$0.trackComment = "";
        this$0.trackUrl = val$item.url;
        // The view is refreshed only after every field is set, so it shows the new values.
        Audioplayer_1578956897_0dcf2ef0a1_7611e371a6.refreshTrackView(this$0);
        this$0.trackInfoLoaded = true;
        Audioplayer_1578956897_0dcf2ef0a1_7611e371a6.stopPlayback(this$0);
        this$0.showDialog(2);
    }

    Audioplayer_1578956897_0dcf2ef0a1_7611e371a6$17(Audioplayer_1578956897_0dcf2ef0a1_7611e371a6 player, AudioItem item)
    {
        this$0 = player;
        val$item = item;
    }
}

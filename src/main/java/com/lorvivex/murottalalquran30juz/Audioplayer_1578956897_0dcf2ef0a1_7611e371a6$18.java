/*
 * Runnable for one item that fills the player's track fields with the item's title and URL and
 * leaves the rest empty. It follows the same dialog steps as the track-info listener, except that
 * playback is stopped before the fields are set.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578956897_0dcf2ef0a1_7611e371a6$18
    implements Runnable
{

    final Audioplayer_1578956897_0dcf2ef0a1_7611e371a6 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1578956897_0dcf2ef0a1_7611e371a6.clearTrackInfo(this$0);
        Audioplayer_1578956897_0dcf2ef0a1_7611e371a6.stopPlayback(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackUrl = val$item.url;
        Audioplayer_1578956897_0dcf2ef0a1_7611e371a6.refreshTrackView(this$0);
        // Marked loaded after the refresh, in the same order the track-info listener uses.
        this$0.trackInfoLoaded = true;
        this$0.showDialog(2);
    }

    Audioplayer_1578956897_0dcf2ef0a1_7611e371a6$18(Audioplayer_1578956897_0dcf2ef0a1_7611e371a6 player, AudioItem item)
    {
        this$0 = player;
        val$item = item;
    }
}

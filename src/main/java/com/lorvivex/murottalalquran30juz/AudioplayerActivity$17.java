/*
 * Handles track info received for one audio item. It closes dialog 3 and fills the activity's
 * track fields from the item and the info. It then marks trackInfoReady and shows dialog 2.
 */
package com.lorvivex.murottalalquran30juz;

final class AudioplayerActivity$17 implements TrackInfoListener
{
    final AudioplayerActivity this$0;
    final AudioItem audioItem;

    AudioplayerActivity$17(AudioplayerActivity activity, AudioItem audioItem) {
        this$0 = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoReceived(final TrackInfo trackInfo) {
        this$0.removeDialog(3);
        AudioplayerActivity.access$5300(this$0);
        this$0.trackTitle = audioItem.title;
        // A null trackInfo sets artist, album and year to empty strings. Title and description
        // always come from the audio item.
        if (trackInfo != null) {
            this$0.trackArtist = trackInfo.artist;
            this$0.trackAlbum = trackInfo.album;
            this$0.trackYear = trackInfo.year;
        }
        else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackComment = "";
        this$0.trackDescription = audioItem.description;
        AudioplayerActivity.access$5100(this$0);
        // The flag is set after every track field is assigned, and before access$5500 and dialog 2
        // run.
        this$0.trackInfoReady = true;
        AudioplayerActivity.access$5500(this$0);
        this$0.showDialog(2);
    }
}

/*
 * Fills the activity's track fields from the audio item alone. It sets artist, album, year and
 * comment to empty strings, marks trackInfoReady and shows dialog 2.
 */
package com.lorvivex.murottalalquran30juz;

final class AudioplayerActivity$18 implements Runnable
{
    final AudioplayerActivity this$0;
    final AudioItem audioItem;

    AudioplayerActivity$18(AudioplayerActivity activity, AudioItem audioItem) {
        this$0 = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        AudioplayerActivity.access$5300(this$0);
        // Unlike the TrackInfoListener path, access$5500 runs here before the track fields are
        // assigned and before trackInfoReady is set.
        AudioplayerActivity.access$5500(this$0);
        this$0.trackTitle = audioItem.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackComment = "";
        this$0.trackDescription = audioItem.description;
        AudioplayerActivity.access$5100(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}

/*
 * Makes the same update as AudioPlayerTrackInfoListener but without any TrackInfo: it closes
 * dialog 3, resets state and stops playback first, then fills only the file name and URL from the
 * item, leaves title, artist, album and comment blank, refreshes the view, flags the info ready
 * and shows dialog 2.
 */
package com.lorvivex.murottalalquran30juz;

final class AudioPlayerTrackInfoRunnable implements Runnable {
    
    final AudioPlayer audioPlayer;
    final AudioItem item;
    
    AudioPlayerTrackInfoRunnable(AudioPlayer audioPlayer, AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }    

    @Override
    public final void run() {
        audioPlayer.removeDialog(3);
        AudioPlayer.resetTrackState(audioPlayer);
        AudioPlayer.stopCurrentPlayback(audioPlayer);
        audioPlayer.infoFileName = item.fileName;
        audioPlayer.infoTitle = "";
        audioPlayer.infoArtist = "";
        audioPlayer.infoAlbum = "";
        audioPlayer.infoComment = "";
        audioPlayer.infoUrl = item.url;
        AudioPlayer.updateTrackView(audioPlayer);            
        audioPlayer.trackInfoReady = true;
        // Update display
        audioPlayer.showDialog(2);                               
    }
}

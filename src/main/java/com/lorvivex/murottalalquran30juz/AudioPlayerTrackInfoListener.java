/*
 * Applies track info for one AudioItem to the AudioPlayer: it closes dialog 3, resets track state,
 * copies the file name and URL from the item and the title, artist and album from the info,
 * refreshes the view, flags the info ready, stops playback and shows dialog 2.
 */
package com.lorvivex.murottalalquran30juz;

final class AudioPlayerTrackInfoListener implements TrackInfoListener {
    
    final AudioPlayer audioPlayer;
    final AudioItem item;
    
    AudioPlayerTrackInfoListener(AudioPlayer audioPlayer, AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }    

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audioPlayer.removeDialog(3);
        AudioPlayer.resetTrackState(audioPlayer);
        audioPlayer.infoFileName = item.fileName;
        if(trackInfo != null) {
            audioPlayer.infoTitle = trackInfo.title;
            audioPlayer.infoArtist = trackInfo.artist;
            audioPlayer.infoAlbum = trackInfo.album;
        } else {
            audioPlayer.infoTitle = "";
            audioPlayer.infoArtist = "";
            audioPlayer.infoAlbum = "";
        }
        audioPlayer.infoComment = "";
        audioPlayer.infoUrl = item.url;
        AudioPlayer.updateTrackView(audioPlayer);            
        audioPlayer.trackInfoReady = true;  
        AudioPlayer.stopCurrentPlayback(audioPlayer);
        // Update display
        audioPlayer.showDialog(2);                       
    }
}

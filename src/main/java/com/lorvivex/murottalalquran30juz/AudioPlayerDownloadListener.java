/*
 * Forwards download callbacks for one AudioItem to its AudioPlayer: results go with the item to
 * AudioPlayer.handleDownloadResult, while an error only records its message in
 * downloadErrorMessage.
 */
package com.lorvivex.murottalalquran30juz;

final class AudioPlayerDownloadListener implements DownloadListener {
    
    final AudioPlayer audioPlayer;
    final AudioItem item;
    
    AudioPlayerDownloadListener(AudioPlayer audioPlayer, AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }
    
    @Override
    public final void onDownloadResult(DownloadResult result) {
        AudioPlayer.handleDownloadResult(audioPlayer, item, result);
    }
    
    @Override
    public final void onDownloadError(String errorMessage, int errorCode) {
        // Codes other than -3 and -1 are ignored and leave the player unchanged.
        if(errorCode == -3 || 
                errorCode == -1) { 
            audioPlayer.downloadErrorMessage = errorMessage;
        }
    }
}

/*
 * Closes the player's dialog 3 and shows a long toast saying track info could not be obtained; no
 * track fields or playback state change.
 */
package com.lorvivex.murottalalquran30juz;

import android.widget.Toast;

final class AudioPlayerTrackInfoErrorRunnable implements Runnable {
    
    final AudioPlayer audioPlayer;
    
    AudioPlayerTrackInfoErrorRunnable(AudioPlayer audioPlayer) {
        this.audioPlayer = audioPlayer;
    }    

    @Override
    public final void run() {
        audioPlayer.removeDialog(3);
        Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

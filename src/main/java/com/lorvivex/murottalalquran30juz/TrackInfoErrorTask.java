/*
 * On a failed track-info lookup, removes dialog 3 and shows the unable_to_get_track_info text as a
 * long toast.
 */
package com.lorvivex.murottalalquran30juz;

import android.widget.Toast;

final class TrackInfoErrorTask implements
		Runnable {
	
	final AudioplayerActivity audioPlayer;

	TrackInfoErrorTask(final AudioplayerActivity audioPlayer) {
		this.audioPlayer = audioPlayer;
	}
	
	@Override
	public final void run() {
		audioPlayer.removeDialog(3);
		Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}

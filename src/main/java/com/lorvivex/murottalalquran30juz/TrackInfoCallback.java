/*
 * Copies looked-up track info into the activity's fields and then shows dialog 2, taking title and
 * path from the item and always blanking the comment.
 */
package com.lorvivex.murottalalquran30juz;

final class TrackInfoCallback implements TrackInfoListener {

	final AudioItem item;
	final AudioplayerActivity audioPlayer;
	
	TrackInfoCallback(final AudioplayerActivity audioPlayer, final AudioItem item) {
		this.audioPlayer = audioPlayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		audioPlayer.removeDialog(3);
		AudioplayerActivity.access$5300(audioPlayer);
		audioPlayer.trackTitle = item.title;
		// A null result still shows the dialog, with artist, album and genre set to empty strings.
		if (ti != null) {
			audioPlayer.trackArtist = ti.artist;
			audioPlayer.trackAlbum = ti.album;
			audioPlayer.trackGenre = ti.genre;
		} else {
			audioPlayer.trackArtist = "";
			audioPlayer.trackAlbum = "";
			audioPlayer.trackGenre = "";
		}
		audioPlayer.trackComment = "";
		audioPlayer.trackPath = item.path;
		AudioplayerActivity.access$5100(audioPlayer);
		audioPlayer.trackInfoShown = true;
		// Here access$5500 runs after the fields are set, not before them as in the task that
		// skips the lookup.
		AudioplayerActivity.access$5500(audioPlayer);
		audioPlayer.showDialog(2);
		
	}

}

/*
 * Shows track details for an item without reading any tag data: after removing dialog 3 and
 * calling access$5300 and access$5500, it sets title and path from the item, blanks artist, album,
 * genre and comment, calls access$5100, marks track info shown and shows dialog 2.
 */
package com.lorvivex.murottalalquran30juz;

final class ShowTrackDialogTask implements
		Runnable {
	
	final AudioItem item;
	final AudioplayerActivity audioPlayer;
	
	ShowTrackDialogTask(final AudioplayerActivity audioPlayer, final AudioItem item) {
		this.audioPlayer = audioPlayer;
		this.item = item;
	}

	@Override
	public final void run() {
		audioPlayer.removeDialog(3);
		AudioplayerActivity.access$5300(audioPlayer);
		AudioplayerActivity.access$5500(audioPlayer);
		audioPlayer.trackTitle = item.title;
		audioPlayer.trackArtist = "";
		audioPlayer.trackAlbum = "";
		audioPlayer.trackGenre = "";
		audioPlayer.trackComment = "";
		audioPlayer.trackPath = item.path;
		AudioplayerActivity.access$5100(audioPlayer);
		audioPlayer.trackInfoShown = true;
		audioPlayer.showDialog(2);
	}

}

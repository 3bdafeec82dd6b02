/*
 * Passes a download's outcome back to the player activity: errors go to access$3300 with the item,
 * and a finished download stores its path on the activity only for accepted result codes.
 */
package com.lorvivex.murottalalquran30juz;

final class ItemResultListener implements Downloader.DownloadListener {

	final AudioItem item;
	final AudioplayerActivity audioPlayer;
	
	ItemResultListener(final AudioplayerActivity audioPlayer, final AudioItem item) {
		this.audioPlayer = audioPlayer;
		this.item = item;
	}

	@Override
	public final void onError(final DownloadResult result) {
		AudioplayerActivity.access$3300(audioPlayer, item, result);
	}

	@Override
	public final void onFinished(String filePath, int reason) {
		// Only the result codes -3 and -1 keep the path.
		if (reason == -3 || reason == -1) {
			// The path is kept on the activity, so a later finish with an accepted code overwrites
			// the one before.
			audioPlayer.lastDownloadPath = filePath;
		}
	}
	
}

/*
 * Passes the download outcome for one audio item back to the player that created this listener.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578956896_f4e4a8ef34_6ed523764c$16 implements Downloader.DownloadListener {
	final Audioplayer_1578956896_f4e4a8ef34_6ed523764c this$0;
	final AudioItem item;
	
	Audioplayer_1578956896_f4e4a8ef34_6ed523764c$16(Audioplayer_1578956896_f4e4a8ef34_6ed523764c player, AudioItem item) {
		this.this$0 = player;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		Audioplayer_1578956896_f4e4a8ef34_6ed523764c.access$3300(this.this$0, item, result);
	}

	@Override
	public final void onError(String error, int errorCode) {
		// Only error codes -3 and -1 store the message in the player's downloadError; any other
		// code is ignored.
		switch (errorCode)
		{
		case -3:
		case -1:
			this.this$0.downloadError = error;
		}
	}
}

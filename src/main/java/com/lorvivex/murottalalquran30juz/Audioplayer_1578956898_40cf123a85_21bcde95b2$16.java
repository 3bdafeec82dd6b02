/*
 * Passes a finished download, together with the audio item this listener was created for, to the
 * owning player, and copies selected status messages into the player's downloadMessage field.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578956898_40cf123a85_21bcde95b2$16 implements Downloader.DownloadListener {
	final AudioItem item;
	final Audioplayer_1578956898_40cf123a85_21bcde95b2 this$0;
	
	Audioplayer_1578956898_40cf123a85_21bcde95b2$16(Audioplayer_1578956898_40cf123a85_21bcde95b2 audioplayer, AudioItem audioitem) {
		this$0 = audioplayer;
		item = audioitem;
	}
	
	@Override
	public final void onDownloadFinished(DownloadResult download) {
		Audioplayer_1578956898_40cf123a85_21bcde95b2.access$3300(this$0, item, download);
	}
	
	@Override
	public final void onStatus(String message, int code) {
		// Only codes -3 and -1 replace the stored message; any other code is ignored and the
		// previous message stays.
		if(code == -3 || code == -1)
			this$0.downloadMessage = message;
	}
}

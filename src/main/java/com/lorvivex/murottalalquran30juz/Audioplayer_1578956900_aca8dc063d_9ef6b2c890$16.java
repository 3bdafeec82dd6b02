/*
 * Download callback bound to one AudioItem. A finished download is handed, with that item, to the
 * outer player through access$3300, and status reports with code -3 or -1 store the file name in
 * the player's downloadFileName field. Other codes are ignored.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578956900_aca8dc063d_9ef6b2c890$16 implements TrackDownloader.DownloadListener {

	final Audioplayer_1578956900_aca8dc063d_9ef6b2c890 this$0;

	final AudioItem item;

	Audioplayer_1578956900_aca8dc063d_9ef6b2c890$16 (
			Audioplayer_1578956900_aca8dc063d_9ef6b2c890 this$0,
			AudioItem item) {
		this.this$0 = this$0;
		this.item = item;

	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		Audioplayer_1578956900_aca8dc063d_9ef6b2c890.access$3300(this$0, item, result);
	}

	@Override
	public final void onDownloadStatus(String fileName, int code) {
		if (code == -3 || code == -1) {
			this$0.downloadFileName = fileName;
		}
	}
}

/*
 * Passes a finished download with its AudioItem to the activity via access$3300; on error it only
 * records the failing path.
 */
package com.lorvivex.murottalalquran30juz;

final class AudioPlayerActivity$16 implements Downloader.DownloadListener {
	final AudioPlayerActivity this$0;
	final AudioItem item;

	AudioPlayerActivity$16(
			AudioPlayerActivity activity,
			AudioItem item) {
		this.this$0 = activity;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult downloadResult) {
		AudioPlayerActivity.access$3300(this.this$0,
				this.item, downloadResult);
	}

	@Override
	public final void onError(String path, int error) {
		// Error codes other than -3 and -1 are ignored.
		if ((error == -3) || (error == -1))
			this.this$0.failedDownloadPath = path;
	}
}

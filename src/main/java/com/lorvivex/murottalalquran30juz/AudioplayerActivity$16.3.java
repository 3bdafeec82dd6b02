/*
 * Keeps the status description in the activity's downloadStatus field, but only for codes -3 and
 * -1, and passes the final download result, together with the audio item captured at construction,
 * to the activity through access$3300.
 */
package com.lorvivex.murottalalquran30juz;

final class AudioplayerActivity$16 implements FileDownloader2.DownloadListener {
	AudioplayerActivity$16(final AudioplayerActivity r, final AudioItem item) {
		this.outer = r;
		this.item = item;
	}

	final AudioplayerActivity outer;
	final AudioItem item;

	@Override
	public final void onStatus(final String desc, final int code) {
		// Only codes -3 and -1 store the description. All other codes are ignored.
		if (code == -3 || code == -1) {
			this.outer.downloadStatus = desc;
		}
	}

	@Override
	public final void onResult(final DownloadResult result) {
		AudioplayerActivity.access$3300(this.outer, this.item, result);
	}
}

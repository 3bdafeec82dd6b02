/*
 * Opens share dialog 2 for one audio item using only its title and URL, with artist, album, link
 * and message left blank.
 */
package com.lorvivex.murottalalquran30juz;

final class AudioplayerActivity$18 implements Runnable {
	AudioplayerActivity$18(final AudioplayerActivity r, final AudioItem item) {
		this.outer = r;
		this.item = item;
	}

	final AudioplayerActivity outer;
	final AudioItem item;

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		AudioplayerActivity.access$5300(this.outer);
		// Unlike the track-info listener, access$5500 runs here before the share fields are
		// assigned and before shareReady is set.
		AudioplayerActivity.access$5500(this.outer);
		this.outer.shareTitle = this.item.title;
		this.outer.shareArtist = "";
		this.outer.shareAlbum = "";
		this.outer.shareLink = "";
		this.outer.shareMessage = "";
		this.outer.shareUrl = this.item.url;
		AudioplayerActivity.access$5100(this.outer);
		this.outer.shareReady = true;
		this.outer.showDialog(2);
	}
}

package com.lorvivex.murottalalquran30juz;

final class AudioplayerActivity$18 implements Runnable {
	AudioplayerActivity$18(final AudioplayerActivity r, final AudioItem item) {
		this.outer = r;
		this.item = item;
	}

	final AudioplayerActivity outer;
	final AudioItem item;

	/**
	 * Shares only the item's title and URL. Every other share field is set to an empty string, so
	 * no value from a previous share remains.
	 */
	@Override
	public final void run() {
		final AudioplayerActivity cl = this.outer;
		final AudioItem i = this.item;

		cl.removeDialog(3);
		AudioplayerActivity.access$5300(cl);
		AudioplayerActivity.access$5500(cl);
		cl.shareTitle = i.title;
		cl.shareArtist = "";
		cl.shareAlbum = "";
		cl.shareLink = "";
		cl.shareMessage = "";
		cl.shareUrl = i.url;
		AudioplayerActivity.access$5100(cl);
		// shareReady is set only after every field is assigned, just before the dialog is shown.
		cl.shareReady = true;
		cl.showDialog(2);
	}
}

package com.lorvivex.murottalalquran30juz;

final class AudioplayerActivity$17 implements TrackInfoListener {
	AudioplayerActivity$17(final AudioplayerActivity r, final AudioItem item) {
		this.outer = r;
		this.item = item;
	}

	final AudioplayerActivity outer;
	final AudioItem item;

	/**
	 * Closes dialog 3, fills the share fields and shows dialog 2. A null info leaves artist, album
	 * and link empty rather than null.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		final AudioplayerActivity cl = this.outer;
		final AudioItem i = this.item;

		cl.removeDialog(3);
		AudioplayerActivity.access$5300(cl);
		cl.shareTitle = i.title;
		if (info != null) {
			cl.shareArtist = info.artist;
			cl.shareAlbum = info.album;
			cl.shareLink = info.link;
		} else {
			cl.shareArtist = "";
			cl.shareAlbum = "";
			cl.shareLink = "";
		}
		cl.shareMessage = "";
		cl.shareUrl = i.url;
		AudioplayerActivity.access$5100(cl);
		cl.shareReady = true;
		// Here access$5500 runs after shareReady is set, unlike the fallback in
		// AudioplayerActivity$18.
		AudioplayerActivity.access$5500(cl);

		cl.showDialog(2);
	}
}

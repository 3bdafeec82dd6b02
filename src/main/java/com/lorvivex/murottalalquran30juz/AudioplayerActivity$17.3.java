/*
 * Handles a track-info reply for one audio item. It closes dialog 3, fills the activity's share
 * fields from the info and the item, marks sharing ready and then shows dialog 2.
 */
package com.lorvivex.murottalalquran30juz;

final class AudioplayerActivity$17 implements TrackInfoListener {
	AudioplayerActivity$17(final AudioplayerActivity r, final AudioItem item) {
		this.outer = r;
		this.item = item;
	}

	final AudioplayerActivity outer;
	final AudioItem item;

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this.outer.removeDialog(3);
		AudioplayerActivity.access$5300(this.outer);
		this.outer.shareTitle = this.item.title;
		if (info != null) {
			this.outer.shareArtist = info.artist;
			this.outer.shareAlbum = info.album;
			this.outer.shareLink = info.link;
		} else {
			this.outer.shareArtist = "";
			this.outer.shareAlbum = "";
			this.outer.shareLink = "";
		}
		this.outer.shareMessage = "";
		this.outer.shareUrl = this.item.url;
		AudioplayerActivity.access$5100(this.outer);
		// shareReady is set only after every share field above has been assigned.
		this.outer.shareReady = true;
		AudioplayerActivity.access$5500(this.outer);

		this.outer.showDialog(2);
	}
}

/*
 * Does the same job as the TrackInfoListener variant when no track info is at hand: it removes
 * dialog 3, blanks the title, artist, album and comment fields, keeps the item's title and
 * description, and shows dialog 2.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578956897_c9c1eecedc_4408e6c26e$18 implements Runnable {
	final Audioplayer_1578956897_c9c1eecedc_4408e6c26e owner;
	final AudioItem item;
	Audioplayer_1578956897_c9c1eecedc_4408e6c26e$18(
			Audioplayer_1578956897_c9c1eecedc_4408e6c26e owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audioplayer_1578956897_c9c1eecedc_4408e6c26e.access$5300(owner);
		// Unlike the track-info listener, access$5500 runs here before the info fields are set
		// rather than after access$5100.
		Audioplayer_1578956897_c9c1eecedc_4408e6c26e.access$5500(owner);
		owner.infoItemTitle = item.title;
		owner.infoTitle = "";
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		Audioplayer_1578956897_c9c1eecedc_4408e6c26e.access$5100(owner);
		owner.infoDialogShown = true;
		owner.showDialog(2);
	}
}

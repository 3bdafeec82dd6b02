/*
 * Once track info arrives for one item, fills the owner's info fields and shows dialog 2 in place
 * of dialog 3, calling the owner's access$5300, access$5100 and access$5500 helpers along the way.
 * A null trackInfo leaves title, artist and album empty, while the item's own title and
 * description are still set.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578956897_c9c1eecedc_4408e6c26e$17 implements TrackInfoListener {
	final Audioplayer_1578956897_c9c1eecedc_4408e6c26e owner;
	final AudioItem item;
	Audioplayer_1578956897_c9c1eecedc_4408e6c26e$17(
			Audioplayer_1578956897_c9c1eecedc_4408e6c26e owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audioplayer_1578956897_c9c1eecedc_4408e6c26e.access$5300(owner);
		owner.infoItemTitle = item.title;
		if (trackInfo != null) {
			owner.infoTitle = trackInfo.title;
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
		} else {
			owner.infoTitle = "";
			owner.infoArtist = "";
			owner.infoAlbum = "";
		}
		// The comment field is cleared whether or not track info came back.
		owner.infoComment = "";
		owner.infoDescription = item.description;
		Audioplayer_1578956897_c9c1eecedc_4408e6c26e.access$5100(owner);
		owner.infoDialogShown = true;
		Audioplayer_1578956897_c9c1eecedc_4408e6c26e.access$5500(owner);
		owner.showDialog(2);
	}
}

/*
 * Receives loaded track info for one audio item, removes dialog 3, fills the player's track fields
 * from the item and the info, marks the info ready and shows dialog 2.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578956897_5a8499bc5d_f832038447$17 implements TrackInfoListener {

	final Audioplayer_1578956897_5a8499bc5d_f832038447 this$0;
	final AudioItem val$item;

	Audioplayer_1578956897_5a8499bc5d_f832038447$17(Audioplayer_1578956897_5a8499bc5d_f832038447 player, AudioItem audioitem) {
		super();
		this$0 = player;
		val$item = audioitem;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Audioplayer_1578956897_5a8499bc5d_f832038447.access$5300(this$0);
		this$0.trackTitle = val$item.title;
		// With null info, artist, album and year become empty strings, so fields from an earlier
		// track are never kept.
		if (trackinfo != null) {
			this$0.trackArtist = trackinfo.artist;
			this$0.trackAlbum = trackinfo.album;
			this$0.trackYear = trackinfo.year;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackComment = "";
		this$0.trackLocation = val$item.location;
		Audioplayer_1578956897_5a8499bc5d_f832038447.access$5100(this$0);
		this$0.trackInfoReady = true;
		Audioplayer_1578956897_5a8499bc5d_f832038447.access$5500(this$0);
		this$0.showDialog(2);
	}
}

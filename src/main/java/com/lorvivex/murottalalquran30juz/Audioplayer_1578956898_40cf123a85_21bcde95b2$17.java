/*
 * Receives track info for one audio item and fills the player's info fields from it before showing
 * dialog 2. Dialog 3 is removed first. Title and description always come from the item, never from
 * the received track info.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578956898_40cf123a85_21bcde95b2$17 implements TrackInfoListener {
	final AudioItem item;
	final Audioplayer_1578956898_40cf123a85_21bcde95b2 this$0;
	
	Audioplayer_1578956898_40cf123a85_21bcde95b2$17(Audioplayer_1578956898_40cf123a85_21bcde95b2 audioplayer, AudioItem audioitem) {
		this$0 = audioplayer;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		Audioplayer_1578956898_40cf123a85_21bcde95b2.access$5300(this$0);
		this$0.infoTitle = item.title;
		// A null result still opens the dialog: artist, album and year become empty strings, so
		// values left from an earlier track are overwritten.
		if(trackInfo != null) {
			this$0.infoArtist = trackInfo.artist;
			this$0.infoAlbum = trackInfo.album;
			this$0.infoYear = trackInfo.year;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		this$0.infoComment = "";
		this$0.infoDescription = item.description;
		Audioplayer_1578956898_40cf123a85_21bcde95b2.access$5100(this$0);
		// The flag is set before dialog 2 is shown.
		this$0.trackInfoShown = true;
		Audioplayer_1578956898_40cf123a85_21bcde95b2.access$5500(this$0);
		this$0.showDialog(2);
	}
}

/*
 * Shows dialog 2 for an audio item when no track info is available: it removes dialog 3, leaves
 * artist, album, year and comment empty, and takes only title and description from the item.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578956898_40cf123a85_21bcde95b2$18 implements Runnable {
	final AudioItem item;
	final Audioplayer_1578956898_40cf123a85_21bcde95b2 this$0;
	
	Audioplayer_1578956898_40cf123a85_21bcde95b2$18(Audioplayer_1578956898_40cf123a85_21bcde95b2 audioplayer, AudioItem audioitem) {
		this$0 = audioplayer;
		item = audioitem;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audioplayer_1578956898_40cf123a85_21bcde95b2.access$5300(this$0);
		Audioplayer_1578956898_40cf123a85_21bcde95b2.access$5500(this$0);
		this$0.infoTitle = item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoComment = "";
		this$0.infoDescription = item.description;
		Audioplayer_1578956898_40cf123a85_21bcde95b2.access$5100(this$0);
		this$0.trackInfoShown = true;
		// As in the track-info listener, trackInfoShown is set before dialog 2 opens.
		this$0.showDialog(2);
	}
}

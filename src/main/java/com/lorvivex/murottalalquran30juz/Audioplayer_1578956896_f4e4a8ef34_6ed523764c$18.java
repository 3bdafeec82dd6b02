/*
 * Shows the info dialog for one item using only its title and location, with artist, album, year
 * and comment left empty.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578956896_f4e4a8ef34_6ed523764c$18 implements Runnable {
	final Audioplayer_1578956896_f4e4a8ef34_6ed523764c this$0;
	final AudioItem item;
	
	Audioplayer_1578956896_f4e4a8ef34_6ed523764c$18(Audioplayer_1578956896_f4e4a8ef34_6ed523764c player, AudioItem item) {
		this.this$0 = player;
		this.item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audioplayer_1578956896_f4e4a8ef34_6ed523764c.access$5300(this.this$0);
		// Unlike the track-info listener, this runs access$5500 before the fields are filled and
		// before trackInfoLoaded is set.
		Audioplayer_1578956896_f4e4a8ef34_6ed523764c.access$5500(this.this$0);
		this.this$0.infoTitle = item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoYear = "";
		this.this$0.infoComment = "";
		this.this$0.infoLocation = item.location;
		Audioplayer_1578956896_f4e4a8ef34_6ed523764c.access$5100(this.this$0);
		this.this$0.trackInfoLoaded = true;
		this.this$0.showDialog(2);
	}
}

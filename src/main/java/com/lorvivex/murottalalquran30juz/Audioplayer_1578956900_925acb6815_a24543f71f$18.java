/*
 * Fallback that fills the same track fields as the track-info listener with no metadata: title and
 * description come from the item, every other field is empty.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578956900_925acb6815_a24543f71f$18 implements Runnable {
	final Audioplayer_1578956900_925acb6815_a24543f71f outer;

	final AudioItem item;

	Audioplayer_1578956900_925acb6815_a24543f71f$18(Audioplayer_1578956900_925acb6815_a24543f71f player,
			AudioItem audioitem) {
		outer = player;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1578956900_925acb6815_a24543f71f.access$5300(outer);
		// Unlike the track-info listener, this calls access$5500 before the fields are filled and
		// before trackInfoAvailable is set.
		Audioplayer_1578956900_925acb6815_a24543f71f.access$5500(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackDescription = item.description;
		Audioplayer_1578956900_925acb6815_a24543f71f.access$5100(outer);
		outer.trackInfoAvailable = true;
		outer.showDialog(2);
	}
}

/*
 * When track info arrives, this callback fills the player's track fields from the item and the
 * info, sets trackInfoAvailable, removes dialog 3 and then shows dialog 2.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578956900_925acb6815_a24543f71f$17 implements TrackInfoListener {
	final Audioplayer_1578956900_925acb6815_a24543f71f outer;

	final AudioItem item;

	Audioplayer_1578956900_925acb6815_a24543f71f$17(Audioplayer_1578956900_925acb6815_a24543f71f player,
			AudioItem audioitem) {
		outer = player;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		Audioplayer_1578956900_925acb6815_a24543f71f.access$5300(outer);
		outer.trackTitle = item.title;
		// Null info leaves artist, album and genre as empty strings and not null; title and
		// description always come from the item.
		if (trackinfo != null) {
			outer.trackArtist = trackinfo.artist;
			outer.trackAlbum = trackinfo.album;
			outer.trackGenre = trackinfo.genre;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackComment = "";
		outer.trackDescription = item.description;
		Audioplayer_1578956900_925acb6815_a24543f71f.access$5100(outer);
		// Set before access$5500 and showDialog run.
		outer.trackInfoAvailable = true;
		Audioplayer_1578956900_925acb6815_a24543f71f.access$5500(outer);
		outer.showDialog(2);
	}
}

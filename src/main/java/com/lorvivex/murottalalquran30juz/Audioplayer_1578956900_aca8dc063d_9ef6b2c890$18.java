/*
 * Runnable that applies an item's title and path with empty artist, album, genre and comment, then
 * marks track info loaded and shows dialog 2, much like the track info callback.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578956900_aca8dc063d_9ef6b2c890$18 implements Runnable {

	final Audioplayer_1578956900_aca8dc063d_9ef6b2c890 this$0;

	final AudioItem item;

	Audioplayer_1578956900_aca8dc063d_9ef6b2c890$18 (
			Audioplayer_1578956900_aca8dc063d_9ef6b2c890 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;

	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audioplayer_1578956900_aca8dc063d_9ef6b2c890.access$5300(this$0);
		// Here access$5500 runs before the fields are filled, whereas the track info callback
		// calls it last.
		Audioplayer_1578956900_aca8dc063d_9ef6b2c890.access$5500(this$0);
		this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.trackComment = "";
		this$0.trackPath = item.path;
		Audioplayer_1578956900_aca8dc063d_9ef6b2c890.access$5100(this$0);
		this$0.trackInfoLoaded = true;
		this$0.showDialog(2);
	}
}

/*
 * Track info callback for one AudioItem. It removes dialog 3, calls access$5300, copies the item's
 * title and path plus the returned artist, album and genre into the outer player, and clears the
 * comment. It then calls access$5100, marks the info loaded, calls access$5500 and shows dialog 2.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578956900_aca8dc063d_9ef6b2c890$17 implements TrackInfoListener {

	final Audioplayer_1578956900_aca8dc063d_9ef6b2c890 this$0;

	final AudioItem item;

	Audioplayer_1578956900_aca8dc063d_9ef6b2c890$17 (
			Audioplayer_1578956900_aca8dc063d_9ef6b2c890 this$0,
			AudioItem item) {
		this.this$0 = this$0;
		this.item = item;

	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		Audioplayer_1578956900_aca8dc063d_9ef6b2c890.access$5300(this$0);
		this$0.trackTitle = item.title;
		// A null result leaves the three fields as empty strings rather than null.
		if (trackInfo != null) {
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackGenre = trackInfo.genre;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
		}
		this$0.trackComment = "";
		this$0.trackPath = item.path;
		Audioplayer_1578956900_aca8dc063d_9ef6b2c890.access$5100(this$0);
		this$0.trackInfoLoaded = true;
		Audioplayer_1578956900_aca8dc063d_9ef6b2c890.access$5500(this$0);
		this$0.showDialog(2);
	}
}

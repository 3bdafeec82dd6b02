/*
 * Fills the activity's track fields once track info for one AudioItem arrives, then shows dialog 2
 * after removing dialog 3. Title and path always come from the item, and a null TrackInfo leaves
 * artist, album and genre empty rather than null. trackInfoReady is set just before access$5500
 * and the dialog.
 */
package com.lorvivex.murottalalquran30juz;

final class AudioPlayerActivity$17 implements TrackInfoListener {
	final AudioPlayerActivity this$0;
	final AudioItem item;

	AudioPlayerActivity$17(
			AudioPlayerActivity activity,
			AudioItem item) {
		this.this$0 = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		AudioPlayerActivity
				.access$5300(this.this$0);
		this.this$0.trackTitle = this.item.title;

		if (trackInfo != null) {
			this.this$0.trackArtist = trackInfo.artist;
			this.this$0.trackAlbum = trackInfo.album;
			this.this$0.trackGenre = trackInfo.genre;
		} else {
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackGenre = "";
		}
		this.this$0.trackComment = "";
		this.this$0.trackPath = this.item.path;
		AudioPlayerActivity
				.access$5100(this.this$0);
		this.this$0.trackInfoReady = true;
		AudioPlayerActivity
				.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}

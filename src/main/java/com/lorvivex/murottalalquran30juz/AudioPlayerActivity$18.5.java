/*
 * Fills the activity's track fields from one AudioItem with blank metadata and shows dialog 2 in
 * place of dialog 3. Unlike the track-info listener, it calls access$5500 before the fields are
 * set and before trackInfoReady is raised.
 */
package com.lorvivex.murottalalquran30juz;

final class AudioPlayerActivity$18 implements Runnable {
	final AudioPlayerActivity this$0;
	final AudioItem item;

	AudioPlayerActivity$18(
			AudioPlayerActivity activity,
			AudioItem item) {
		this.this$0 = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		AudioPlayerActivity
				.access$5300(this.this$0);
		AudioPlayerActivity
				.access$5500(this.this$0);
		this.this$0.trackTitle = this.item.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackGenre = "";
		this.this$0.trackComment = "";
		this.this$0.trackPath = this.item.path;
		AudioPlayerActivity
				.access$5100(this.this$0);
		this.this$0.trackInfoReady = true;
		this.this$0.showDialog(2);
	}
}

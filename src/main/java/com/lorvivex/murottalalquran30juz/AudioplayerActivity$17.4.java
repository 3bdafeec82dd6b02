/*
 * Handles a track-info result for one audio item. It removes dialog 3 and fills the activity's
 * info fields from the item and, when present, the TrackInfo, then marks the info as ready and
 * shows dialog 2.
 */
package com.lorvivex.murottalalquran30juz;

final class AudioplayerActivity$17 implements TrackInfoListener {
  final AudioplayerActivity outer;
  final AudioItem item;

  AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item) {
    outer = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    outer.removeDialog(3);
    AudioplayerActivity.access$5300(this.outer);
    this.outer.infoTitle = this.item.title;
    // A null TrackInfo leaves artist, album and genre as empty strings, while title and URL still
    // come from the item.
    if (trackInfo != null) {
      this.outer.infoArtist = trackInfo.artist;
      this.outer.infoAlbum = trackInfo.album;
      this.outer.infoGenre = trackInfo.genre;
    } else {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    }
    this.outer.infoComment = "";
    this.outer.infoUrl = this.item.url;
    AudioplayerActivity.access$5100(this.outer);
    this.outer.trackInfoReady = true;
    AudioplayerActivity.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}

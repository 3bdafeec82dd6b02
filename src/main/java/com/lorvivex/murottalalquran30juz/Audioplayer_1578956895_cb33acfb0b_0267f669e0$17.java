/*
 * Callback that fills the activity's track-info fields from a loaded TrackInfo, or blanks them
 * when none is returned. It then closes dialog 3, stops info loading and shows dialog 2 with the
 * refreshed values.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578956895_cb33acfb0b_0267f669e0$17 implements TrackInfoListener {
  final Audioplayer_1578956895_cb33acfb0b_0267f669e0 activity;
  final AudioItem item;
  
  Audioplayer_1578956895_cb33acfb0b_0267f669e0$17(Audioplayer_1578956895_cb33acfb0b_0267f669e0 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onInfoLoaded(TrackInfo trackInfo) {
    this.activity.removeDialog(3);
    Audioplayer_1578956895_cb33acfb0b_0267f669e0.stopInfoLoading(this.activity);
    // The title and path always come from the item, whatever the lookup returned.
    this.activity.infoTitle = this.item.title;
    if (trackInfo != null) {
      this.activity.infoArtist = trackInfo.artist;
      this.activity.infoAlbum = trackInfo.album;
      this.activity.infoYear = trackInfo.year;
    } else {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoYear = "";
    } 
    this.activity.infoComment = "";
    this.activity.infoPath = this.item.path;
    // The fields are set first, so the dialog is refreshed with them. infoReady becomes true only
    // after that refresh.
    Audioplayer_1578956895_cb33acfb0b_0267f669e0.updateInfoDialog(this.activity);
    this.activity.infoReady = true;
    Audioplayer_1578956895_cb33acfb0b_0267f669e0.resetInfoRequest(this.activity);
    this.activity.showDialog(2);
  }
}

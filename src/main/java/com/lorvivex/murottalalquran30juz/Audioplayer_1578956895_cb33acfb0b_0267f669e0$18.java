/*
 * Fallback that shows dialog 2 with only the item's title and path. Artist, album, year and
 * comment are blanked. Unlike the TrackInfo callback, it resets the info request before filling
 * the fields.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578956895_cb33acfb0b_0267f669e0$18 implements Runnable {
  final Audioplayer_1578956895_cb33acfb0b_0267f669e0 activity;
  final AudioItem item;
  
  Audioplayer_1578956895_cb33acfb0b_0267f669e0$18(Audioplayer_1578956895_cb33acfb0b_0267f669e0 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Audioplayer_1578956895_cb33acfb0b_0267f669e0.stopInfoLoading(this.activity);
    Audioplayer_1578956895_cb33acfb0b_0267f669e0.resetInfoRequest(this.activity);
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoYear = "";
    this.activity.infoComment = "";
    this.activity.infoPath = this.item.path;
    // Called after all fields are assigned so the dialog reflects them before infoReady is set and
    // the dialog is shown.
    Audioplayer_1578956895_cb33acfb0b_0267f669e0.updateInfoDialog(this.activity);
    this.activity.infoReady = true;
    this.activity.showDialog(2);
  }
}

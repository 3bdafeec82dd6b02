/*
 * Download callback bound to one activity and one audio item. It keeps an error message only for
 * codes -3 and -1 and passes every finished download, with the item, to the activity's static
 * handler.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578956895_cb33acfb0b_0267f669e0$16 implements FileDownloader2.DownloadListener {
  final Audioplayer_1578956895_cb33acfb0b_0267f669e0 activity;
  final AudioItem item;
  
  Audioplayer_1578956895_cb33acfb0b_0267f669e0$16(Audioplayer_1578956895_cb33acfb0b_0267f669e0 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onLoadError(String message, int code) {
    // Any other code is ignored, and lastDownloadError keeps its previous value.
    if ((code == -3) || (code == -1))
      this.activity.lastDownloadError = message; 
  }
  
  @Override
  public final void onTrackLoaded(DownloadResult result) {
    Audioplayer_1578956895_cb33acfb0b_0267f669e0.handleDownloadResult(this.activity, this.item, result);
  }
}

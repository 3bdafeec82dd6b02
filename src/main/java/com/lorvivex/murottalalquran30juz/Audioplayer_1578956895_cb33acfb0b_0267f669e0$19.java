/*
 * Closes dialog 3 and shows a long toast saying the track info could not be retrieved. No info
 * fields are touched.
 */
package com.lorvivex.murottalalquran30juz;

import android.widget.Toast;

final class Audioplayer_1578956895_cb33acfb0b_0267f669e0$19 implements Runnable {
  final Audioplayer_1578956895_cb33acfb0b_0267f669e0 activity;

  Audioplayer_1578956895_cb33acfb0b_0267f669e0$19(Audioplayer_1578956895_cb33acfb0b_0267f669e0 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

/*
 * Runnable that removes dialog 3 from the activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.lorvivex.murottalalquran30juz;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final AudioplayerActivity outer;
    TrackInfoErrorTask(final AudioplayerActivity outer) {
    	this.outer = outer; 
    }

    @Override
    public final void run() {
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
          .show();
    } // end run
  }

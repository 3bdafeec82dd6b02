/*
 * Closes dialog 3 on the player and shows a long toast saying the track info could not be fetched.
 */
package com.lorvivex.murottalalquran30juz;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audioplayer_1578956898_fef18962a0_cb7e5a7cde outer;

    TrackInfoErrorRunnable(Audioplayer_1578956898_fef18962a0_cb7e5a7cde plyr) {
        outer = plyr;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}

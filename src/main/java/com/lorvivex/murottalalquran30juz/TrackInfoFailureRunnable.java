/*
 * Handles a failed track-info lookup on the activity: it removes dialog 3 and shows a long toast
 * with the unable_to_get_track_info string.
 */
package com.lorvivex.murottalalquran30juz;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {

    final AudioplayerActivity owner;

    TrackInfoFailureRunnable (AudioplayerActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

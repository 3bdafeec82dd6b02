/*
 * Handles a failed track-info fetch by closing dialog 3 and showing a long toast in place of the
 * info dialog.
 */
package com.lorvivex.murottalalquran30juz;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
    final AudioPlayerActivity activity;

    ShowTrackInfoErrorRunnable(AudioPlayerActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}

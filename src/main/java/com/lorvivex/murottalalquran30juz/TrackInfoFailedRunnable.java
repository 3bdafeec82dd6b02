/*
 * Runs when track info cannot be fetched: closes the loading dialog and shows a long toast, with
 * the owner as the toast's context.
 */
package com.lorvivex.murottalalquran30juz;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audioplayer_1578956896_760c47ebd5_8a47823194 owner;

    TrackInfoFailedRunnable(final Audioplayer_1578956896_760c47ebd5_8a47823194 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        // Dialog 3: loading track info
        owner.removeDialog(Audioplayer_1578956896_760c47ebd5_8a47823194.DIALOG_LOADING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

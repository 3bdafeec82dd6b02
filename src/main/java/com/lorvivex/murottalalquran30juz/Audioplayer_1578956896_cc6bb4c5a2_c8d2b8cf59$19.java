/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * player as the toast's Context.
 */
package com.lorvivex.murottalalquran30juz;

import android.widget.Toast;

final class Audioplayer_1578956896_cc6bb4c5a2_c8d2b8cf59$19
implements Runnable {
    final Audioplayer_1578956896_cc6bb4c5a2_c8d2b8cf59 this$0;

    Audioplayer_1578956896_cc6bb4c5a2_c8d2b8cf59$19(Audioplayer_1578956896_cc6bb4c5a2_c8d2b8cf59 player) {
        this.this$0 = player;
    }

    public final void run() {
        this.this$0.removeDialog(3);
        // Removes dialog 3 first.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Runnable that removes dialog 3 on the outer player and shows a long toast saying track info
 * could not be fetched, leaving playback as it is.
 */
package com.lorvivex.murottalalquran30juz;

import android.widget.Toast;

final class Audioplayer_1578956900_c829478539_c5acb156a7$19 implements Runnable {
    private final Audioplayer_1578956900_c829478539_c5acb156a7 outer;
    Audioplayer_1578956900_c829478539_c5acb156a7$19 (final Audioplayer_1578956900_c829478539_c5acb156a7 outer) {
        this.outer = outer;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer,
         R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

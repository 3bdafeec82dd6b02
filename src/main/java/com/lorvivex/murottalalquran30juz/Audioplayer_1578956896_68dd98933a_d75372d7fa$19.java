/*
 * Runnable that removes dialog 3 on the player and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.lorvivex.murottalalquran30juz;

import android.widget.Toast;

final class Audioplayer_1578956896_68dd98933a_d75372d7fa$19
    implements Runnable
{
    final Audioplayer_1578956896_68dd98933a_d75372d7fa outer;

    Audioplayer_1578956896_68dd98933a_d75372d7fa$19(Audioplayer_1578956896_68dd98933a_d75372d7fa player)
    {
        outer = player;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the player as the Context.
 */
package com.lorvivex.murottalalquran30juz;

import android.widget.Toast;

final class Audioplayer_1578956899_bdbe1a816e_704d76c13a$19
    implements Runnable
{
    final Audioplayer_1578956899_bdbe1a816e_704d76c13a player;

    Audioplayer_1578956899_bdbe1a816e_704d76c13a$19(Audioplayer_1578956899_bdbe1a816e_704d76c13a player)
    {
    	this.player = player;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Listener tied to one player and one audio item: errors go to the player's static handleLoadError
 * along with that item, and results with code -3 or -1 store their message in the player's
 * errorMessage field.
 */
package com.lorvivex.murottalalquran30juz;

import com.lorvivex.murottalalquran30juz.Listeners.Listener;

final class Audioplayer_1578956899_bdbe1a816e_704d76c13a$16
    implements Listener
{
    final AudioItem item;
    final Audioplayer_1578956899_bdbe1a816e_704d76c13a player;

    Audioplayer_1578956899_bdbe1a816e_704d76c13a$16(Audioplayer_1578956899_bdbe1a816e_704d76c13a player, AudioItem audioitem)
    {
    	this.player = player;
    	item = audioitem;
    }

    @Override
    public final void onError(AudioPlayerError audioplayererror)
    {
        Audioplayer_1578956899_bdbe1a816e_704d76c13a.handleLoadError(player, item, audioplayererror);
    }

    @Override
    public final void onResult(String message, int code)
    {
        // Any other code leaves errorMessage unchanged, so an earlier message stays.
        if(code == -3 || code == -1)
            player.errorMessage = message;
    }
}

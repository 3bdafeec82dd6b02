/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the owner as its context.
 */
package com.lorvivex.murottalalquran30juz;

import android.widget.Toast;

final class Audioplayer_1578956896_00bb8ea3b4_cc861dc66d$19
    implements Runnable
{
    final Audioplayer_1578956896_00bb8ea3b4_cc861dc66d owner;

    Audioplayer_1578956896_00bb8ea3b4_cc861dc66d$19(final Audioplayer_1578956896_00bb8ea3b4_cc861dc66d owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

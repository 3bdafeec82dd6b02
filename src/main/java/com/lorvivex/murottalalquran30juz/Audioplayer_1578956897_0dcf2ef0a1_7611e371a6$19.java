/*
 * Runnable that closes dialog 3 on the player and shows a long toast saying track info could not
 * be obtained.
 */
package com.lorvivex.murottalalquran30juz;

import android.widget.Toast;

final class Audioplayer_1578956897_0dcf2ef0a1_7611e371a6$19
    implements Runnable
{

    final Audioplayer_1578956897_0dcf2ef0a1_7611e371a6 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The track fields and playback are left untouched.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1578956897_0dcf2ef0a1_7611e371a6$19(Audioplayer_1578956897_0dcf2ef0a1_7611e371a6 player)
    {
        this$0 = player;
    }
}

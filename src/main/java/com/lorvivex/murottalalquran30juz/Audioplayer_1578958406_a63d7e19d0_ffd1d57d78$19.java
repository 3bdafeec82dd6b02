/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast; unlike the $17
 * and $18 handlers, it carries no item.
 */
package com.lorvivex.murottalalquran30juz;

import android.widget.Toast;

final class Audioplayer_1578958406_a63d7e19d0_ffd1d57d78$19
  implements Runnable
{
  final Audioplayer_1578958406_a63d7e19d0_ffd1d57d78 activity;

  Audioplayer_1578958406_a63d7e19d0_ffd1d57d78$19(Audioplayer_1578958406_a63d7e19d0_ffd1d57d78 player)
  {
    activity = player;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is closed before the toast.
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

package com.lorvivex.murottalalquran30juz;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user that track info could not be obtained.
 */
final class AudioplayerActivity$19
  implements Runnable
{
  final AudioplayerActivity this$0;
  
  AudioplayerActivity$19(AudioplayerActivity activity)
  {
    this$0 = activity;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

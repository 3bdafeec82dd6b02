/*
 * Listener tied to one audio item that passes errors, with that item, to the activity's error
 * handler and records the path for certain result codes.
 */
package com.lorvivex.murottalalquran30juz;

final class AudioplayerActivity$16
  implements Listeners.Listener
{
  final AudioplayerActivity this$0;
  final AudioItem val$item;
  
  AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void onError(AudioPlayerError error)
  {
    AudioplayerActivity.handleError(this$0, val$item, error);
  }
  
  @Override
  public final void onResult(String path, int code)
  {
    // Only result codes -3 and -1 store the path; any other code leaves lastErrorPath unchanged.
    if ((code == -3) || (code == -1)) {
      this$0.lastErrorPath = path;
    }
  }
}

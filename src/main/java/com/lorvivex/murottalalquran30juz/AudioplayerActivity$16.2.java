package com.lorvivex.murottalalquran30juz;

/**
 * Listener for one AudioItem. Errors go to handleError. onResult codes -3 and -1 record the path
 * in lastErrorPath, and all other codes are ignored.
 */
final class AudioplayerActivity$16
  implements Listeners.Listener
{
  final AudioplayerActivity this$0;
  final AudioItem val$item;
  
  AudioplayerActivity$16(AudioplayerActivity paramActivity, AudioItem paramAudioItem)
  {
    this$0 = paramActivity;
    val$item = paramAudioItem;
  }
  
  @Override
  public final void onError(AudioPlayerError paramAudioPlayerError)
  {
    AudioplayerActivity.handleError(this$0, val$item, paramAudioPlayerError);
  }
  
  @Override
  public final void onResult(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1)) {
      this$0.lastErrorPath = paramString;
    }
  }
}

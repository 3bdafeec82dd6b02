package com.lorvivex.murottalalquran30juz;

final class AudioplayerActivity$18
  implements Runnable
{
  final AudioplayerActivity this$0;
  final AudioItem val$item;
  
  AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    AudioplayerActivity.clearPlayback(this$0);
    AudioplayerActivity.stopPlayback(this$0);
    this$0.trackName = val$item.name;
    this$0.trackTitle = "";
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackImage = "";
    this$0.trackFile = val$item.file;
    AudioplayerActivity.refreshTitle(this$0);
    // Set even though no metadata was fetched here.
    this$0.hasTrackInfo = true;
    this$0.showDialog(2);
  }
}

package com.lorvivex.murottalalquran30juz;

/**
 * Fills the track fields from TrackInfo for one AudioItem, then shows dialog 2 after removing
 * dialog 3.
 */
final class AudioplayerActivity$17
  implements TrackInfoListener
{
  final AudioplayerActivity this$0;
  final AudioItem val$item;
  
  AudioplayerActivity$17(AudioplayerActivity paramActivity, AudioItem paramAudioItem)
  {
    this$0 = paramActivity;
    val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this$0.removeDialog(3);
    AudioplayerActivity.clearPlayback(this$0);
    this$0.trackName = val$item.name;
    // Blank strings are used when no info arrives, so no values from the previous track remain.
    if (paramTrackInfo != null)
    {
      this$0.trackTitle = paramTrackInfo.title;
      this$0.trackArtist = paramTrackInfo.artist;
      this$0.trackAlbum = paramTrackInfo.album;
    }
    else
    {
      this$0.trackTitle = "";
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
    }
    // The image is always cleared, with or without info.
    this$0.trackImage = "";
    this$0.trackFile = val$item.file;
    AudioplayerActivity.refreshTitle(this$0);
    this$0.hasTrackInfo = true;
    AudioplayerActivity.stopPlayback(this$0);
    this$0.showDialog(2);
  }
}

package com.lorvivex.murottalalquran30juz;

final class AudioplayerActivity$17
  implements TrackInfoListener
{
  final AudioplayerActivity this$0;
  final AudioItem val$item;
  
  AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    AudioplayerActivity.clearPlayback(this$0);
    this$0.trackName = val$item.name;
    // A null result still goes ahead with empty title, artist and album, so the dialog opens
    // either way.
    if (trackInfo != null)
    {
      this$0.trackTitle = trackInfo.title;
      this$0.trackArtist = trackInfo.artist;
      this$0.trackAlbum = trackInfo.album;
    }
    else
    {
      this$0.trackTitle = "";
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
    }
    this$0.trackImage = "";
    this$0.trackFile = val$item.file;
    AudioplayerActivity.refreshTitle(this$0);
    this$0.hasTrackInfo = true;
    AudioplayerActivity.stopPlayback(this$0);
    this$0.showDialog(2);
  }
}

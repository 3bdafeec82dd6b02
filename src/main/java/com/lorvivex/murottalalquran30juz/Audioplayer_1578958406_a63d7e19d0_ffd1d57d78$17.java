/*
 * When track info arrives for one item, fills the activity's info fields, then shows dialog 2
 * after removing dialog 3.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578958406_a63d7e19d0_ffd1d57d78$17
  implements TrackInfoListener
{
  final Audioplayer_1578958406_a63d7e19d0_ffd1d57d78 activity;
  final AudioItem item;

  Audioplayer_1578958406_a63d7e19d0_ffd1d57d78$17(Audioplayer_1578958406_a63d7e19d0_ffd1d57d78 player, AudioItem audioItem)
  {
    activity = player;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    Audioplayer_1578958406_a63d7e19d0_ffd1d57d78.access$5300(activity);
    activity.infoTitle = item.title;
    // With no track info, artist, album and genre become empty strings rather than keeping values
    // from an earlier item.
    if (trackInfo != null)
    {
      activity.infoArtist = trackInfo.artist;
      activity.infoAlbum = trackInfo.album;
      activity.infoGenre = trackInfo.genre;
    }
    else
    {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoGenre = "";
    }
    activity.infoComment = "";
    // Title and description always come from the item, not from the track info.
    activity.infoDescription = item.description;
    Audioplayer_1578958406_a63d7e19d0_ffd1d57d78.access$5100(activity);
    activity.infoChanged = true;
    Audioplayer_1578958406_a63d7e19d0_ffd1d57d78.access$5500(activity);
    activity.showDialog(2);
  }
}

/*
 * Shows dialog 2 for one item without track info. It removes dialog 3, sets the title and
 * description from the item and clears the other info fields.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578958406_a63d7e19d0_ffd1d57d78$18
  implements Runnable
{
  final Audioplayer_1578958406_a63d7e19d0_ffd1d57d78 activity;
  final AudioItem item;

  Audioplayer_1578958406_a63d7e19d0_ffd1d57d78$18(Audioplayer_1578958406_a63d7e19d0_ffd1d57d78 player, AudioItem audioItem)
  {
    activity = player;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Audioplayer_1578958406_a63d7e19d0_ffd1d57d78.access$5300(activity);
    // Unlike the TrackInfoListener in $17, access$5500 runs here before the info fields are set.
    Audioplayer_1578958406_a63d7e19d0_ffd1d57d78.access$5500(activity);
    activity.infoTitle = item.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoGenre = "";
    activity.infoComment = "";
    activity.infoDescription = item.description;
    Audioplayer_1578958406_a63d7e19d0_ffd1d57d78.access$5100(activity);
    activity.infoChanged = true;
    activity.showDialog(2);
  }
}

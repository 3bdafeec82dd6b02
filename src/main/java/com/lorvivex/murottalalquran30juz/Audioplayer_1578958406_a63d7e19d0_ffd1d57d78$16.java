/*
 * Listens to the download of one audio item. It passes the finished result, with that item, to the
 * activity and keeps the error text for status codes -3 and -1.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578958406_a63d7e19d0_ffd1d57d78$16
  implements FileDownloader2.DownloadListener
{
  final Audioplayer_1578958406_a63d7e19d0_ffd1d57d78 activity;
  final AudioItem item;

  Audioplayer_1578958406_a63d7e19d0_ffd1d57d78$16(Audioplayer_1578958406_a63d7e19d0_ffd1d57d78 player, AudioItem audioItem)
  {
    activity = player;
    item = audioItem;
  }

  @Override
  public final void onDownloadFinished(DownloadResult result)
  {
    Audioplayer_1578958406_a63d7e19d0_ffd1d57d78.access$3300(activity, item, result);
  }

  @Override
  public final void onDownloadStatus(String message, int code)
  {
    // Other codes are ignored, leaving the last stored message in place.
    if ((code == -3) || (code == -1))
      activity.downloadErrorMessage = message;
  }
}

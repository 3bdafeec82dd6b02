/*
 * Download listener bound to one player activity and audio item: each result goes to access$3300
 * together with both, and an error with code -3 or -1 stores its message in the activity's
 * errorMessage, while other codes are dropped.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578956900_b54a040dab_3baa294adf$16
	implements Downloader.DownloadListener
{

	Audioplayer_1578956900_b54a040dab_3baa294adf$16(Audioplayer_1578956900_b54a040dab_3baa294adf player, AudioItem audioitem)
	{
		activity = player;
		audioItem = audioitem;
	}

	@Override
	public final void onResult(DownloadResult result)
	{
		Audioplayer_1578956900_b54a040dab_3baa294adf.access$3300(activity, audioItem, result);
	}

	@Override
	public final void onError(String message, int code)
	{
		if (code == -3 || code == -1)
		{
			activity.errorMessage = message;
		}
	}

	final Audioplayer_1578956900_b54a040dab_3baa294adf activity;
	final AudioItem audioItem;
}

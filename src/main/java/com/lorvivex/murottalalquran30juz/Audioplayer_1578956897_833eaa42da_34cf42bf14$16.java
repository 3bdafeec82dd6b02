/*
 * Download listener tied to one player activity and one audio item. It passes each finished
 * result, together with that item, to a static helper on the activity, and keeps some status
 * messages as the activity's download error.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578956897_833eaa42da_34cf42bf14$16
	implements FileDownloader2.DownloadListener
{

	Audioplayer_1578956897_833eaa42da_34cf42bf14$16(Audioplayer_1578956897_833eaa42da_34cf42bf14 audioplayer, AudioItem audioitem)
	{
		activity = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onDownloadFinished(DownloadResult downloadresult)
	{
		Audioplayer_1578956897_833eaa42da_34cf42bf14.access$3300(activity, item, downloadresult);
	}

	@Override
	public final void onDownloadStatus(String message, int code)
	{
		// only these status codes are kept as the download error
		if (code == -3 || code == -1)
		{
			// Messages with any other code are ignored, so an earlier stored error stays until one
			// of these two codes replaces it.
			activity.downloadError = message;
		}
	}

	final Audioplayer_1578956897_833eaa42da_34cf42bf14 activity;
	final AudioItem item;
}

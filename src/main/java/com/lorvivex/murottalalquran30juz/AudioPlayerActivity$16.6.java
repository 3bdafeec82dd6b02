/*
 * Forwards one download's outcome for a fixed audio item back to its activity: a result goes to an
 * activity method along with the item, and a failure may be recorded.
 */
package com.lorvivex.murottalalquran30juz;

final class AudioPlayerActivity_16
	implements FileDownloader.DownloadListener
{

    private final AudioPlayerActivity activity;
    private final AudioItem item;

    AudioPlayerActivity_16(final AudioPlayerActivity activity, final AudioItem item)
    { 
    	this.activity = activity;
    	this.item = item;
    }

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
    	AudioPlayerActivity.access$3300(activity, item, downloadresult);
    }

    @Override
    public final void onFailure(String message, int code)
    {
        // Only codes -3 and -1 store the message; any other failure code leaves lastDownloadError
        // unchanged.
        if(code == -3 || code == -1)
            activity.lastDownloadError = message;
    }
}

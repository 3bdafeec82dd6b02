/*
 * Shows dialog 2 for a fixed item without any fetched track info: title and file name come from
 * the item, and artist, album, year and comment are blanked.
 */
package com.lorvivex.murottalalquran30juz;

final class AudioPlayerActivity_18
	implements Runnable
{

    private final AudioPlayerActivity activity;
    private final AudioItem item;

    AudioPlayerActivity_18(final AudioPlayerActivity activity, final AudioItem item)
    { 
    	this.activity = activity;
    	this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        AudioPlayerActivity.access$5300(activity);
        // Unlike the track-info listener, access$5500 runs here before the info fields are set.
        AudioPlayerActivity.access$5500(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoFileName = item.fileName;
        AudioPlayerActivity.access$5100(activity);
        activity.trackInfoLoaded = true;
        activity.showDialog(2);
    }
}

/*
 * Receives track info for a fixed audio item, fills the activity's info fields from it and from
 * the item, then swaps dialog 3 for dialog 2.
 */
package com.lorvivex.murottalalquran30juz;

final class AudioPlayerActivity_17
	implements TrackInfoListener
{

    private final AudioPlayerActivity activity;
    private final AudioItem item;

    AudioPlayerActivity_17(final AudioPlayerActivity activity, final AudioItem item)
    {
    	this.activity = activity;
    	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        AudioPlayerActivity.access$5300(activity);
        activity.infoTitle = item.title;
        // A null trackinfo still leads to dialog 2, with artist, album and year set to empty
        // strings; title and file name always come from the item.
        if(trackinfo != null)
        {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoYear = trackinfo.year;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoComment = "";
        activity.infoFileName = item.fileName;
        AudioPlayerActivity.access$5100(activity);
        activity.trackInfoLoaded = true;
        AudioPlayerActivity.access$5500(activity);
        activity.showDialog(2);
    }
}

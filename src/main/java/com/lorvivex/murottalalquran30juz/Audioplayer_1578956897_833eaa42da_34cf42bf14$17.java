/*
 * Track-info listener that fills the activity's track fields from the item and the returned info.
 * It then marks the info as ready and shows dialog 2.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578956897_833eaa42da_34cf42bf14$17
	implements TrackInfoListener
{

	Audioplayer_1578956897_833eaa42da_34cf42bf14$17(Audioplayer_1578956897_833eaa42da_34cf42bf14 audioplayer, AudioItem audioitem)
	{
		activity = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		Audioplayer_1578956897_833eaa42da_34cf42bf14.access$5300(activity);
		activity.trackTitle = item.title;
		// A null result still fills every field: artist, album and year become empty strings
		// instead of null.
		if (trackinfo != null)
		{
			activity.trackArtist = trackinfo.artist;
			activity.trackAlbum = trackinfo.album;
			activity.trackYear = trackinfo.year;
		} else
		{
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		// The comment field is always cleared here; it is never taken from the track info.
		activity.trackComment = "";
		activity.trackLocation = item.location;
		Audioplayer_1578956897_833eaa42da_34cf42bf14.access$5100(activity);
		// The ready flag is set only after every track field is written, and before dialog 2 is
		// shown.
		activity.trackInfoReady = true;
		Audioplayer_1578956897_833eaa42da_34cf42bf14.access$5500(activity);
		activity.showDialog(2);
	}

	final Audioplayer_1578956897_833eaa42da_34cf42bf14 activity;
	final AudioItem item;
}

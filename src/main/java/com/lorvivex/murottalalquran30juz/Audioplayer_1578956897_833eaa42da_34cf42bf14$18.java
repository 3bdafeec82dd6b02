/*
 * Fallback runnable that shows the track dialog without any track info. Title and location come
 * from the item, and the other fields are blank.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578956897_833eaa42da_34cf42bf14$18
	implements Runnable
{

	Audioplayer_1578956897_833eaa42da_34cf42bf14$18(Audioplayer_1578956897_833eaa42da_34cf42bf14 audioplayer, AudioItem audioitem)
	{
		activity = audioplayer;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audioplayer_1578956897_833eaa42da_34cf42bf14.access$5300(activity);
		Audioplayer_1578956897_833eaa42da_34cf42bf14.access$5500(activity);
		activity.trackTitle = item.title;
		// Uses the same empty strings as the null-info branch of the track-info listener, so these
		// fields are never left null on this path.
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackComment = "";
		activity.trackLocation = item.location;
		Audioplayer_1578956897_833eaa42da_34cf42bf14.access$5100(activity);
		// The ready flag is set after all fields are written, just before dialog 2 is shown.
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}

	final Audioplayer_1578956897_833eaa42da_34cf42bf14 activity;
	final AudioItem item;
}

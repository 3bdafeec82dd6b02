/*
 * Track-info callback for one audio item: it removes dialog 3, calls access$5300, fills the
 * activity's item and track fields, calls access$5100, sets trackInfoReady, calls access$5500 and
 * then shows dialog 2.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578956900_b54a040dab_3baa294adf$17
	implements TrackInfoListener
{

	Audioplayer_1578956900_b54a040dab_3baa294adf$17(Audioplayer_1578956900_b54a040dab_3baa294adf player, AudioItem audioitem)
	{
		activity = player;
		audioItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
			activity.removeDialog(3);
			Audioplayer_1578956900_b54a040dab_3baa294adf.access$5300(activity);

			activity.itemTitle = audioItem.title;

			// A null trackinfo still leads to dialog 2, with the name, description and details set
			// to empty strings, the same result as the runnable in $18.
			if (trackinfo != null)
			{
				activity.trackName = trackinfo.name;
				activity.trackDescription = trackinfo.description;
				activity.trackDetails = trackinfo.details;
			} else
			{
				activity.trackName = "";
				activity.trackDescription = "";
				activity.trackDetails = "";
			}

			activity.trackNote = "";
			activity.itemLocation = audioItem.location;
			Audioplayer_1578956900_b54a040dab_3baa294adf.access$5100(activity);

			activity.trackInfoReady = true;
			Audioplayer_1578956900_b54a040dab_3baa294adf.access$5500(activity);

			activity.showDialog(2);
	}

	final Audioplayer_1578956900_b54a040dab_3baa294adf activity;
	final AudioItem audioItem;
}

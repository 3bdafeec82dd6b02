/*
 * Runnable that fills the activity's fields for one audio item without any track info: the title
 * and location come from the item, and every track text field is set to the empty string. Around
 * this it removes dialog 3, calls access$5300, access$5100 and access$5500 in that order, and
 * shows dialog 2.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578956900_b54a040dab_3baa294adf$18
	implements Runnable
{

	Audioplayer_1578956900_b54a040dab_3baa294adf$18(Audioplayer_1578956900_b54a040dab_3baa294adf player, AudioItem audioitem)
	{
		activity = player;
		audioItem = audioitem;
	}

	@Override
	public final void run()
	{
			activity.removeDialog(3);
			Audioplayer_1578956900_b54a040dab_3baa294adf.access$5300(activity);

			activity.itemTitle = audioItem.title;
			activity.trackName = "";
			activity.trackDescription = "";
			activity.trackDetails = "";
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

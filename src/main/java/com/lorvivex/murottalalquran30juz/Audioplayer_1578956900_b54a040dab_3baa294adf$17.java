package com.lorvivex.murottalalquran30juz;

/**
 * Fills the player's track fields from the callback, then shows the dialog.
 */
final class Audioplayer_1578956900_b54a040dab_3baa294adf$17
	implements TrackInfoListener
{

	Audioplayer_1578956900_b54a040dab_3baa294adf$17(Audioplayer_1578956900_b54a040dab_3baa294adf audioplayer_1578956900_b54a040dab_3baa294adf, AudioItem audioitem)
	{
		mediaPlayerService = audioplayer_1578956900_b54a040dab_3baa294adf;
		audioItem = audioitem;
		return;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
			mediaPlayerService.removeDialog(3);
			Audioplayer_1578956900_b54a040dab_3baa294adf.access$5300(mediaPlayerService);

			mediaPlayerService.itemTitle = audioItem.title;

			// A null trackinfo clears the fields so values from the previous track never remain.
			if (trackinfo != null)
			{
				mediaPlayerService.trackName = trackinfo.name;
				mediaPlayerService.trackDescription = trackinfo.description;
				mediaPlayerService.trackDetails = trackinfo.details;
			} else
			{
				mediaPlayerService.trackName = "";
				mediaPlayerService.trackDescription = "";
				mediaPlayerService.trackDetails = "";
			}

			mediaPlayerService.trackNote = "";
			mediaPlayerService.itemLocation = audioItem.location;
			Audioplayer_1578956900_b54a040dab_3baa294adf.access$5100(mediaPlayerService);

			// Set only after all fields are assigned.
			mediaPlayerService.trackInfoReady = true;
			Audioplayer_1578956900_b54a040dab_3baa294adf.access$5500(mediaPlayerService);

			mediaPlayerService.showDialog(2);
	}

	final Audioplayer_1578956900_b54a040dab_3baa294adf mediaPlayerService;
	final AudioItem 								   audioItem;
}

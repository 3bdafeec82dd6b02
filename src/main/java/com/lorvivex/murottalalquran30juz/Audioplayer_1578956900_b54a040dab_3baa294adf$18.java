package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578956900_b54a040dab_3baa294adf$18
	implements Runnable
{

	/**
	 * Same flow as the track-info callback, but with no track info, so every track field is
	 * cleared.
	 */
	Audioplayer_1578956900_b54a040dab_3baa294adf$18(Audioplayer_1578956900_b54a040dab_3baa294adf audioplayer_1578956900_b54a040dab_3baa294adf, AudioItem audioitem)
	{
		mediaPlayerService = audioplayer_1578956900_b54a040dab_3baa294adf;
		audioItem = audioitem;
		return;
	}

	@Override
	public final void run()
	{
			mediaPlayerService.removeDialog(3);
			Audioplayer_1578956900_b54a040dab_3baa294adf.access$5300(mediaPlayerService);

			mediaPlayerService.itemTitle = audioItem.title;
			mediaPlayerService.trackName = "";
			mediaPlayerService.trackDescription = "";
			mediaPlayerService.trackDetails = "";
			mediaPlayerService.trackNote = "";
			mediaPlayerService.itemLocation = audioItem.location;
			Audioplayer_1578956900_b54a040dab_3baa294adf.access$5100(mediaPlayerService);

			// Marked ready even though the track fields are empty.
			mediaPlayerService.trackInfoReady = true;
			Audioplayer_1578956900_b54a040dab_3baa294adf.access$5500(mediaPlayerService);

			mediaPlayerService.showDialog(2);
	}

	final Audioplayer_1578956900_b54a040dab_3baa294adf mediaPlayerService;
	final AudioItem 								   audioItem;
}

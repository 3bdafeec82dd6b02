/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * without filling any fields or opening dialog 2.
 */
package com.lorvivex.murottalalquran30juz;

import android.widget.Toast;

final class Audioplayer_1578956900_b54a040dab_3baa294adf$19
	implements Runnable
{

	Audioplayer_1578956900_b54a040dab_3baa294adf$19(Audioplayer_1578956900_b54a040dab_3baa294adf player)
	{
		super();
		activity = player;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audioplayer_1578956900_b54a040dab_3baa294adf activity;
}

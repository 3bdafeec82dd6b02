/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.lorvivex.murottalalquran30juz;

import android.widget.Toast;

final class Audioplayer_1578956897_833eaa42da_34cf42bf14$19
	implements Runnable
{

	Audioplayer_1578956897_833eaa42da_34cf42bf14$19(Audioplayer_1578956897_833eaa42da_34cf42bf14 audioplayer)
	{
		// Only the activity is kept, because this path needs no audio item.
		activity = audioplayer;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audioplayer_1578956897_833eaa42da_34cf42bf14 activity;
}

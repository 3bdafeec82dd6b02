/*
 * Run when track info can't be fetched: it removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.lorvivex.murottalalquran30juz;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audioplayer_1578956899_21fe31adb5_c9a79d9b05 owner;
	
	TrackInfoErrorRunnable(Audioplayer_1578956899_21fe31adb5_c9a79d9b05 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
    	owner.removeDialog(3);
    	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

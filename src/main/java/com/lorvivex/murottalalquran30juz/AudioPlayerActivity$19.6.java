/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.lorvivex.murottalalquran30juz;

import android.widget.Toast;

final class AudioPlayerActivity_19
	implements Runnable
{

    private final AudioPlayerActivity activity;

    AudioPlayerActivity_19(final AudioPlayerActivity activity)
    {
    	this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

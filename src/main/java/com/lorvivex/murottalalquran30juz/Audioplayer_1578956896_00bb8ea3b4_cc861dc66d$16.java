/*
 * Listener bound to one owner and AudioItem. It forwards playback errors for that item to the
 * owner's static reportTrackError and records the path of some file errors in owner.failedPath.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578956896_00bb8ea3b4_cc861dc66d$16 implements Listeners.Listener
{
    final Audioplayer_1578956896_00bb8ea3b4_cc861dc66d owner;
    final AudioItem item;

    Audioplayer_1578956896_00bb8ea3b4_cc861dc66d$16(final Audioplayer_1578956896_00bb8ea3b4_cc861dc66d owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
	public final void onError(AudioPlayerError error)
	{
        Audioplayer_1578956896_00bb8ea3b4_cc861dc66d.reportTrackError(owner, item, error);
	}

	@Override
	public final void onFileError(String path, int errorType)
	{
        // only error types -3 and -1 remember the path
        switch (errorType)
        {
            // Any other error type falls out of the switch and leaves failedPath as it was.
            case -3:
            case -1:
            {
                owner.failedPath = path;
                return;
            }
        }
	}
}

/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.lorvivex.murottalalquran30juz;

import android.widget.Toast;

final class AudioPlayerActivity$19 implements Runnable {
	final AudioPlayerActivity this$0;

	AudioPlayerActivity$19(
			AudioPlayerActivity activity) {
		this.this$0 = activity;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

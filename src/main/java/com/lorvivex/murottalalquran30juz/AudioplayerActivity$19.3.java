/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.lorvivex.murottalalquran30juz;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
	AudioplayerActivity$19(final AudioplayerActivity r) {
		this.outer = r;
	}

	final AudioplayerActivity outer;

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

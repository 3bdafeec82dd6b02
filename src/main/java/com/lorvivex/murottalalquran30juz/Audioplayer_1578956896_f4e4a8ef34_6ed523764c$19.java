/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained, without
 * changing any player field.
 */
package com.lorvivex.murottalalquran30juz;

import android.widget.Toast;

final class Audioplayer_1578956896_f4e4a8ef34_6ed523764c$19 implements Runnable {
	final Audioplayer_1578956896_f4e4a8ef34_6ed523764c this$0;
	
	Audioplayer_1578956896_f4e4a8ef34_6ed523764c$19(Audioplayer_1578956896_f4e4a8ef34_6ed523764c player) {
		this.this$0 = player;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

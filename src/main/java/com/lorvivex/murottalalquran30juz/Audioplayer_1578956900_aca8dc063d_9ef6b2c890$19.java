/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info text,
 * using the outer player as the context.
 */
package com.lorvivex.murottalalquran30juz;

import android.widget.Toast;

final class Audioplayer_1578956900_aca8dc063d_9ef6b2c890$19 implements Runnable {

	final Audioplayer_1578956900_aca8dc063d_9ef6b2c890 this$0;

	Audioplayer_1578956900_aca8dc063d_9ef6b2c890$19(
			Audioplayer_1578956900_aca8dc063d_9ef6b2c890 this$0) {
		this.this$0 = this$0;

	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(
				this$0,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG
		).show();
	}
}

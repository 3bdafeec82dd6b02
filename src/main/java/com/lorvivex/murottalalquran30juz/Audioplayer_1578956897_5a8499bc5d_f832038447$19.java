/*
 * Closes dialog 3 on the player and shows a long toast with the unable_to_get_track_info message.
 */
package com.lorvivex.murottalalquran30juz;

import android.widget.Toast;

final class Audioplayer_1578956897_5a8499bc5d_f832038447$19 implements Runnable {

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audioplayer_1578956897_5a8499bc5d_f832038447 this$0;

	Audioplayer_1578956897_5a8499bc5d_f832038447$19(Audioplayer_1578956897_5a8499bc5d_f832038447 player) {
		super();
		this$0 = player;
	}
}

/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * for when no track info is obtained.
 */
package com.lorvivex.murottalalquran30juz;

import android.widget.Toast;

final class Audioplayer_1578956900_925acb6815_a24543f71f$19 implements Runnable {
	final Audioplayer_1578956900_925acb6815_a24543f71f outer;

	Audioplayer_1578956900_925acb6815_a24543f71f$19(Audioplayer_1578956900_925acb6815_a24543f71f player) {
		outer = player;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

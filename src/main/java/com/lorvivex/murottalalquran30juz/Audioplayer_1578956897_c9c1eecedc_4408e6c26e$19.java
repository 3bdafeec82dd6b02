/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched, using the
 * owner as the context.
 */
package com.lorvivex.murottalalquran30juz;

import android.widget.Toast;

final class Audioplayer_1578956897_c9c1eecedc_4408e6c26e$19 implements Runnable {
	final Audioplayer_1578956897_c9c1eecedc_4408e6c26e owner;

	Audioplayer_1578956897_c9c1eecedc_4408e6c26e$19(
			Audioplayer_1578956897_c9c1eecedc_4408e6c26e owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

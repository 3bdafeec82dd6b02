/*
 * Listener bound to one player and one audio item: it passes errors to the player together with
 * that item, and keeps message text only for codes -3 and -1.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578956900_925acb6815_a24543f71f$16 implements Listeners.Listener {
	final Audioplayer_1578956900_925acb6815_a24543f71f outer;

	final AudioItem item;

	Audioplayer_1578956900_925acb6815_a24543f71f$16(Audioplayer_1578956900_925acb6815_a24543f71f player,
			AudioItem audioitem) {
		outer = player;
		item = audioitem;
	}

	@Override
	public final void onError(AudioPlayerError audioplayererror) {
		Audioplayer_1578956900_925acb6815_a24543f71f.access$3300(outer, item, audioplayererror);
	}

	@Override
	public final void onMessage(String message, int code) {
		// Messages with any other code are dropped.
		if (code == -3 || code == -1) {
			outer.errorMessage = message;
		}
	}
}

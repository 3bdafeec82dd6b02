/*
 * Listener holding a player and an audio item: a success result is passed back to the player
 * together with that item and its AudioPlayerError, while an error only stores its message on the
 * player.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578956897_5a8499bc5d_f832038447$16 implements AudioPlayerInitializer.Listener {

	final Audioplayer_1578956897_5a8499bc5d_f832038447 this$0;
	final AudioItem val$item;

	Audioplayer_1578956897_5a8499bc5d_f832038447$16(Audioplayer_1578956897_5a8499bc5d_f832038447 player, AudioItem audioitem) {
		super();
		this$0 = player;
		val$item = audioitem;
	}

	@Override
	public final void onSuccess(AudioPlayerError error) {
		Audioplayer_1578956897_5a8499bc5d_f832038447.access$3300(this$0, val$item, error);
	}

	@Override
	public final void onError(String message, int code) {
		// only these error codes are remembered
		if ((code == -3) || (code == -1))
			this$0.errorMessage = message;
	}
}

/*
 * Listens to an AudioPlayer for one item on behalf of its owner: errors are passed with the item
 * to the owner's access$3300, and messages with info codes -3 or -1 are stored in
 * owner.playerMessage.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578956897_c9c1eecedc_4408e6c26e$16 implements AudioPlayer.Listener {
	final Audioplayer_1578956897_c9c1eecedc_4408e6c26e owner;
	final AudioItem item;
	Audioplayer_1578956897_c9c1eecedc_4408e6c26e$16(
			Audioplayer_1578956897_c9c1eecedc_4408e6c26e owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(AudioPlayerError error) {
		Audioplayer_1578956897_c9c1eecedc_4408e6c26e.access$3300(owner, item, error);
	}

	@Override
	public final void onInfo(String message, int playerInfo) {
		// Any other info code is ignored and leaves the previous message in place.
		if (playerInfo == -3 || playerInfo == -1) {
			owner.playerMessage = message;
		}
	}
}

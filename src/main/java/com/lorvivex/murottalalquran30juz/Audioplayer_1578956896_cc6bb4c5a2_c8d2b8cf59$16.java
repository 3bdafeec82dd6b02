/*
 * Listener created for one AudioItem of the player: errors are passed back to the player together
 * with that item through access$3300, and onResult may store the reported id in the player's
 * errorTrackId.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578956896_cc6bb4c5a2_c8d2b8cf59$16
implements Listeners.Listener {
    final AudioItem val$item;
    final Audioplayer_1578956896_cc6bb4c5a2_c8d2b8cf59 this$0;

    Audioplayer_1578956896_cc6bb4c5a2_c8d2b8cf59$16(Audioplayer_1578956896_cc6bb4c5a2_c8d2b8cf59 player, AudioItem audioItem) {
        this.this$0 = player;
        this.val$item = audioItem;
    }

    public final void onError(AudioPlayerError error) {
        Audioplayer_1578956896_cc6bb4c5a2_c8d2b8cf59.access$3300(this.this$0, this.val$item, error);
    }

    public final void onResult(String id, int code) {
        // Only codes -3 and -1 record the id as errorTrackId. Any other code is ignored.
        if (code == -3 || code == -1) {
            this.this$0.errorTrackId = id;
        }
    }
}

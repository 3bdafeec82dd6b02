/*
 * Opens the info dialog for an item using only its title and subtitle, with artist, album, genre
 * and extra left empty.
 */
package com.lorvivex.murottalalquran30juz;

final class ShowAudioItemRunnable implements Runnable {
    final AudioPlayerActivity activity;
    final AudioItem item;

    ShowAudioItemRunnable(AudioPlayerActivity activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        AudioPlayerActivity.access$5300(activity);
        // Here access$5500 runs before the fields are filled and before infoDialogRequested is
        // set, the reverse of the track-info listener's order.
        AudioPlayerActivity.access$5500(activity);

        activity.infoTitle =
                item.title;
        activity.infoArtist =
                "";
        activity.infoAlbum =
                "";
        activity.infoGenre =
                "";
        activity.infoExtra =
                "";
        activity.infoSubtitle =
                item.subtitle;
        AudioPlayerActivity.access$5100(activity);
        activity.infoDialogRequested = true;
        activity.showDialog(2);
    }
}

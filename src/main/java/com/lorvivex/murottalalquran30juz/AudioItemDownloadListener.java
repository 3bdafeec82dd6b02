/*
 * Relays download callbacks for a single audio item back to the player activity that created it.
 */
package com.lorvivex.murottalalquran30juz;

final class AudioItemDownloadListener implements Downloader.DownloadListener {
    final AudioItem item;
    final AudioPlayerActivity activity;

    AudioItemDownloadListener(AudioPlayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloadFinished(DownloadResult downloadResult) {
        AudioPlayerActivity.access$3300(activity, item, downloadResult);
    }

    @Override
    public final void onDownloadStatus(String trackPathname, int mode) {
        // Only modes -3 and -1 store the pathname on the activity, and any other mode is ignored.
        if (mode == -3 || mode == -1) {
            activity.trackPathname = trackPathname;
        }
    }
}

/*
 * Passes one AudioItem's download callbacks to its owner: the final result goes to
 * handleDownloadResult, and only downloaded or downloading status updates store the filename on
 * the owner.
 */
package com.lorvivex.murottalalquran30juz;

final class ItemDownloadListener implements Downloader.DownloadListener {
    final Audioplayer_1578956896_760c47ebd5_8a47823194 owner;
    final AudioItem item;

    ItemDownloadListener(final Audioplayer_1578956896_760c47ebd5_8a47823194 owner,
            final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final DownloadResult result) {
        owner.handleDownloadResult(item, result);
    }

    @Override
    public final void onStatus(final String filename, final int code) {
        // Only the DOWNLOADED and DOWNLOADING statuses record the filename; other codes are ignored.
        if (code == Downloader.STATUS_DOWNLOADED || code == Downloader.STATUS_DOWNLOADING) {
            owner.downloadFilename = filename;
        }
    }
}

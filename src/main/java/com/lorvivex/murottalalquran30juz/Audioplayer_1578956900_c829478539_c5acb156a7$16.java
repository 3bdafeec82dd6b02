/*
 * Download listener bound to one AudioItem: it passes the finished result with that item to the
 * outer player's handleDownloadResult.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578956900_c829478539_c5acb156a7$16 implements TrackDownloader.DownloadListener {
    private final AudioItem item;
    private final Audioplayer_1578956900_c829478539_c5acb156a7 outer;
    Audioplayer_1578956900_c829478539_c5acb156a7$16 (final Audioplayer_1578956900_c829478539_c5acb156a7 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(final DownloadResult result) {
        outer.handleDownloadResult(item, result);
    }

    @Override
    public final void onStatus(final String filename, final int status) {
        // Only statuses -1 and -3 record the filename in lastFailedFile; every other status is
        // ignored.
        if ((status == -1) || (status == -3)) {
            outer.lastFailedFile = filename;
        }
    }
}

/*
 * Passes a download's resolved result for one audio item to the player and records error messages
 * reported during the download.
 */
package com.lorvivex.murottalalquran30juz;

import com.lorvivex.murottalalquran30juz.FileDownloader2.DownloadListener;

final class ItemProgressListener implements DownloadListener {

    final Audioplayer_1578956898_fef18962a0_cb7e5a7cde outer;
    final AudioItem item;

    ItemProgressListener(Audioplayer_1578956898_fef18962a0_cb7e5a7cde plyr, AudioItem itm) {
        outer = plyr;
        item = itm;
    }

    @Override
    public final void onItemResolved(DownloadResult result) {
        Audioplayer_1578956898_fef18962a0_cb7e5a7cde.access$3300(outer, item, result);
    }

    @Override
    public final void onItemStatus(String status, int statusCode) {
        // Only status codes -3 and -1 store the message; any other code is ignored, and a later
        // error overwrites an earlier one.
        if (statusCode == -3 || statusCode == -1) {
            outer.lastDownloadError = status;
        }
    }

}

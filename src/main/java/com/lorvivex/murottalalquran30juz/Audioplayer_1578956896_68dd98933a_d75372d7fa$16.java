/*
 * Download listener bound to one player and one AudioItem: a finished download goes with its item
 * to access$3300, and a status message is kept only for codes -3 and -1.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578956896_68dd98933a_d75372d7fa$16 implements FileDownloader2.DownloadListener {
    final Audioplayer_1578956896_68dd98933a_d75372d7fa outer;
    final AudioItem item;

    Audioplayer_1578956896_68dd98933a_d75372d7fa$16(Audioplayer_1578956896_68dd98933a_d75372d7fa player, AudioItem audioitem) {
        outer = player;
        item = audioitem;
    }

    @Override
    public final void onDownloadFinished(DownloadResult downloadresult) {
        Audioplayer_1578956896_68dd98933a_d75372d7fa.access$3300(outer, item, downloadresult);
    }

    @Override
    public final void onStatus(String message, int code) {
        if(code == -3 || code == -1) {
            outer.downloadErrorMessage = message;
        }
    }
}

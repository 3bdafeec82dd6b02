/*
 * Passes a download's outcome for one AudioItem back to its AudioplayerActivity, and keeps only
 * some status messages.
 */
package com.lorvivex.murottalalquran30juz;

final class AudioItemDownloadListener implements Downloader.DownloadListener {

    final AudioItem item;
    final AudioplayerActivity owner;

    AudioItemDownloadListener(AudioplayerActivity owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onComplete(DownloadResult result) {
        owner.handleDownloadResult(item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 overwrite owner.errorMessage; any other status code is ignored.
        if (code == -3 ||
                code == -1) {
            owner.errorMessage = message;
        }
    }
}

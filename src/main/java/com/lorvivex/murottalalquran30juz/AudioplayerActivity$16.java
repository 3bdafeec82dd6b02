/*
 * Forwards a download's outcome for one audio item to the activity. Status updates are filtered,
 * so only error messages are kept.
 */
package com.lorvivex.murottalalquran30juz;

final class AudioplayerActivity$16 implements FileDownloader2.DownloadListener
{
    final AudioplayerActivity this$0;
    final AudioItem audioItem;

    AudioplayerActivity$16(AudioplayerActivity activity, AudioItem audioItem) {
        this$0 = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onDownloadFinished(final DownloadResult downloadResult) {
        AudioplayerActivity.access$3300(this$0, audioItem, downloadResult);
    }
    
    @Override
    public final void onStatusUpdate(final String message, final int code) {
        // Only codes -1 and -3 store the message in downloadErrorMessage; any other code is
        // ignored and leaves the previous message in place.
        switch (code) {
            case -1:
            case -3: {
                this$0.downloadErrorMessage = message;
            }
        }
    }
}

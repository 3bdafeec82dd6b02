/*
 * Download listener built around a player and one item. A result is forwarded with both to the
 * player's static handleDownloadResult, while an error only records its message in the player's
 * lastDownloadError, and only for two codes.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578956897_0dcf2ef0a1_7611e371a6$16 implements DownloadUtils.DownloadListener
{

    final Audioplayer_1578956897_0dcf2ef0a1_7611e371a6 this$0;
    final AudioItem val$item;

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        Audioplayer_1578956897_0dcf2ef0a1_7611e371a6.handleDownloadResult(this$0, val$item, downloadresult);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only these error codes keep the message.
        if (code == -3 || code == -1)
        {
            this$0.lastDownloadError = message;
        }
    }

    /**
     * Keeps the player and the item for use in both callbacks.
     */
    Audioplayer_1578956897_0dcf2ef0a1_7611e371a6$16(Audioplayer_1578956897_0dcf2ef0a1_7611e371a6 player, AudioItem item)
    {
        this$0 = player;
        val$item = item;
    }
}

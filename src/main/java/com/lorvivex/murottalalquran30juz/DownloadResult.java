/*
 * Carries a Downloader fetch's outcome as immutable fields. The listener gets it once, when the
 * fetch ends.
 */
package com.lorvivex.murottalalquran30juz;

/** How a Downloader fetch ended: whether it succeeded, the local file, and the error message. */
final class DownloadResult {
    final boolean success;
    final String path;
    final String errorMessage;

    DownloadResult(boolean success, String path, String errorMessage) {
        this.success = success;
        this.path = path;
        this.errorMessage = errorMessage;
    }
}

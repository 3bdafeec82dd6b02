/*
 * Starts a FileDownloader service for one URI and target file, and listens on local broadcasts for
 * that fetch's events. Each event is turned into a status code for DownloadListener.onStatus. The
 * first event that ends the fetch (downloaded, cancelled or error) unregisters the receiver and
 * sends one DownloadResult. Each call registers its own receiver, so fetches running at the same
 * time do not mix.
 */
package com.lorvivex.murottalalquran30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;

/**
 * Fetches one file through FileDownloader and tells the listener what FileDownloader broadcasts
 * for it, until the fetch ends.
 */
final class Downloader {
    /** The status codes of DownloadListener.onStatus, one for each FileDownloader broadcast. */
    static final int STATUS_DOWNLOADING = -1;
    static final int STATUS_PROGRESS = -2;
    static final int STATUS_DOWNLOADED = -3;
    static final int STATUS_CANCELLED = -4;
    static final int STATUS_ERROR = -5;

    private static final String BROADCAST = "com.lorvivex.murottalalquran30juz.FileDownloader.broadcast.";
    private static final String EXTRA = "com.lorvivex.murottalalquran30juz.extra.";

    interface DownloadListener {
        /** The fetch ended: downloaded, cancelled or failed. */
        void onResult(DownloadResult result);

        /** A status code with the local file's path. */
        void onStatus(String filename, int code);
    }

    private Downloader() {
    }

    /** Fetches the URI into the file at toPath, replacing it; the listener hears on the main thread. */
    static void download(Context context, final String uri, final String toPath, final DownloadListener listener) {
        // Local broadcasts reach only receivers in this process.
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(BROADCAST + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the service is started, so it is already listening
        // when the service broadcasts about this fetch.
        broadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // FileDownloader also fetches for the audio cache: only this URI into this file counts.
                if (!uri.equals(intent.getStringExtra(EXTRA + "FROM_URI"))
                        || !toPath.equals(intent.getStringExtra(EXTRA + "TO_PATH"))) {
                    return;
                }
                int code;
                // The action name without the shared prefix picks the code, for example
                // "…broadcast.PROGRESS" gives STATUS_PROGRESS. Any action this switch does not
                // name counts as an error.
                switch (intent.getAction().substring(BROADCAST.length())) {
                    case "DOWNLOADING": code = STATUS_DOWNLOADING; break;
                    case "PROGRESS": code = STATUS_PROGRESS; break;
                    case "DOWNLOADED": code = STATUS_DOWNLOADED; break;
                    case "CANCELLED": code = STATUS_CANCELLED; break;
                    default: code = STATUS_ERROR; break;
                }
                listener.onStatus(toPath, code);
                // Only DOWNLOADING and PROGRESS keep the receiver. Any other code ends the fetch:
                // onStatus is called first, then onResult, and success is true only for
                // DOWNLOADED. The error message is whatever extra the broadcast carries, or null
                // when it has none.
                if (code != STATUS_DOWNLOADING && code != STATUS_PROGRESS) {
                    broadcastManager.unregisterReceiver(this);
                    listener.onResult(new DownloadResult(code == STATUS_DOWNLOADED, toPath,
                            intent.getStringExtra(EXTRA + "ERROR_MESSAGE")));
                }
            }
        }, filter);
        Intent intent = new Intent(context, FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        intent.putExtra(EXTRA + "TO_PATH", toPath);
        // The request asks for audio and refuses a text/html reply, so a web page sent in place of
        // the file counts as a failure.
        intent.putExtra(EXTRA + "ACCEPT_HEADER", "audio/*");
        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", mimeTypes);
        intent.putExtra(EXTRA + "OVERWRITE", true);
        context.startService(intent);
    }
}

/*
 * Runs one blocking HTTP GET. It rejects non-2xx statuses and refused MIME types before any byte
 * is read. The body is streamed into a ".part" file next to the target, and FetchCallback gets the
 * total size and throttled progress, any of which can cancel. Only a complete, uncancelled body is
 * renamed onto the target. The finally block always removes the partial file and disconnects.
 */
package com.lorvivex.murottalalquran30juz;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** The HTTP fetch behind FileDownloader. */
final class FileDownloader_Fetcher {
    interface FetchCallback {
        /** How many bytes to read between two progress reports. */
        int getBufferSize();

        /** The response's length, or -1 when the server does not say. */
        void setTotalBytes(long totalBytes);

        /** Returns true when the fetch is cancelled. */
        boolean reportProgress(long progressBytes);
    }

    private FileDownloader_Fetcher() {
    }

    /**
     * GETs the URI into the file. A failed response or a MIME type in the refused list is an
     * IOException. The body goes to a temporary file that replaces the file only once it is whole,
     * so a failed or cancelled fetch leaves no file.
     */
    static void fetch(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeList,
            FetchCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        // For a target "a.mp3" the body goes to "a.mp3.part". After a successful rename this file
        // no longer exists, so the delete in finally finds nothing.
        File partial = new File(file.getPath() + ".part");
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // Reading the status code sends the request, so the Accept header must be set before
            // this line. Any status outside 200–299, such as 404, is an IOException.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeList != null) {
                // Parameters are dropped and the type is lowercased before the lookup, for example
                // "Text/HTML; charset=UTF-8" becomes "text/html".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeList.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type " + mimeType + ": " + uri);
                }
            }
            callback.setTotalBytes(connection.getContentLengthLong());
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                long progress = 0;
                long reported = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    progress += read;
                    // A report happens once at least getBufferSize() bytes have arrived since the
                    // last one. With 65536 and full 8192-byte reads, that is every eighth read.
                    if (progress - reported >= callback.getBufferSize()) {
                        reported = progress;
                        if (callback.reportProgress(progress)) {
                            cancelled = true;
                            break;
                        }
                    }
                }
                // A last report covers any bytes read since the previous one, so the final
                // progress equals the bytes written. A cancel returned here still counts.
                if (!cancelled && reported != progress) {
                    cancelled = callback.reportProgress(progress);
                }
            }
            // On cancel, nothing is renamed and no exception is thrown, so the caller learns of
            // the cancel only from its own reportProgress answer.
            if (!cancelled && !partial.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
        } finally {
            partial.delete();
            connection.disconnect();
        }
    }
}

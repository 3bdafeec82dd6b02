/*
 * Deletes the given paths on AsyncTask's background thread, then reports one combined result to
 * the callback on the main thread.
 */
package com.lorvivex.murottalalquran30juz;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and tells the callback, on the main thread, whether all went. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface FileDeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // The non-short-circuit &= still tries every path after a failure, yet keeps false once
        // any delete fails. With no paths, the result is true.
        boolean deleted = true;
        for (String path : paths) {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}

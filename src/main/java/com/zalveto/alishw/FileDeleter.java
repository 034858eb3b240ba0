/*
 * Runs one File.delete on AsyncTask's worker thread and passes the boolean result to the callback
 * on the main thread.
 */
package com.zalveto.alishw;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the path given to execute off the main thread, then reports on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface FileDeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final FileDeleteCallback callback;

    FileDeleter(final FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only paths[0] is used. The result is false when the file was missing or could not be
        // deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        callback.onDeleted(deleted);
    }
}

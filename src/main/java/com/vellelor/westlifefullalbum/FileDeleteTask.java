/*
 * Deletes one file on an AsyncTask background thread and passes whether File.delete succeeded to a
 * DeleteCallback on the main thread.
 */
package com.vellelor.westlifefullalbum;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and answers on it. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; any further paths are ignored.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}

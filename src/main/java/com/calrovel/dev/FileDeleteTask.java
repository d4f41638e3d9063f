package com.calrovel.dev;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and reports the result on the main thread.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface Callback {
        void onComplete(boolean isDeleted);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. The result is false if the file was not deleted, including
        // when it did not exist.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean isDeleted) {
        // Runs on the main thread. The callback must not be null.
        callback.onComplete(isDeleted);
    }
}

package com.telbevik.lovelyzsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread, then reports on the main thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        /**
         * Runs on the main thread. fileDeleted is true only when the file no longer exists.
         */
        void onResult(boolean fileDeleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean fileDeleted) {
        callback.onResult(fileDeleted);
    }
}

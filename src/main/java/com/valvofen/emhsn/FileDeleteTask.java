/*
 * Wraps one File.delete call in an AsyncTask. Only the first path passed to execute is used.
 */
package com.valvofen.emhsn;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports on the main thread whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean succeeded);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // The result is false when the file is missing or can't be removed. With no path argument,
        // paths[0] throws.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean succeeded) {
        // A null listener is allowed, and the result is then dropped.
        if (listener != null) {
            listener.onResult(succeeded);
        }
    }
}

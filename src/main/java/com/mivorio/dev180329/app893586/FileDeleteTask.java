/*
 * Takes the paths as the varargs of execute().
 */
package com.mivorio.dev180329.app893586;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /** Receives the result of the deletion. */
    public interface DeleteResultListener {
        void onResult(boolean succeeded);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean succeeded = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that does not exist counts as success, so an empty list gives true; one
            // failed delete makes the result false, but the loop still tries the rest.
            if (file.exists() && !file.delete()) {
                succeeded = false;
            }
        }
        return succeeded;
    }

    @Override
    protected void onPostExecute(Boolean succeeded) {
        // A null listener is allowed: the files are still deleted and the result is dropped.
        if (listener != null) {
            listener.onResult(succeeded);
        }
    }
}

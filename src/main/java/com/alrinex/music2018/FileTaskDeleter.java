/*
 * Runs the deletes on the AsyncTask background executor and hands one combined result to the
 * listener.
 */
package com.alrinex.music2018;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and tells the listener on the main thread whether
 * all of them are gone.
 */
class FileTaskDeleter extends AsyncTask<String, Void, Boolean> {
    private final DeleteTaskListener listener;

    FileTaskDeleter(DeleteTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        // The non-short-circuit &= keeps deleting after a failure. With two paths where the first
        // fails, the second is still deleted and the result is false; an empty list gives true.
        for (String path : paths) deleted &= new File(path).delete();
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onDeleteFinished(deleted);
    }
}

package com.ralmevel.niskaapp;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the paths given to execute() off the main thread, then tells its callback
 * on the main thread whether every delete succeeded.
 */
public class FileCheckTask extends AsyncTask<String, Void, Boolean> {
    public interface FileCheckCallback {
        void onChecked(boolean success);
    }

    private final FileCheckCallback callback;

    public FileCheckTask(FileCheckCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onChecked(success);
    }
}

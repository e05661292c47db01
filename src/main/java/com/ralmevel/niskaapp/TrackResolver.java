package com.ralmevel.niskaapp;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;

/**
 * Finds where a track's data is, off the main thread. A local file resolves to itself; a remote
 * location resolves with no file to read. A track that can't be resolved is reported to
 * onItemError, then resolves to null.
 */
final class TrackResolver {
    interface ResolveCallback {
        void onItemResolved(TrackInfo result);

        void onItemError(String message, int errorCode);
    }

    static final int ERROR_NO_LOCATION = -1;
    static final int ERROR_FILE_NOT_FOUND = -3;

    static void resolve(final AudioItem item, final ResolveCallback callback) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (item.location == null || item.location.isEmpty()) {
                    callback.onItemError("No location for " + item.title, ERROR_NO_LOCATION);
                    callback.onItemResolved(null);
                    return;
                }
                Uri uri = Uri.parse(item.location);
                if (uri.getScheme() != null && !"file".equals(uri.getScheme())) {
                    callback.onItemResolved(new TrackInfo(null));
                    return;
                }
                File file = new File(uri.getPath());
                if (!file.isFile()) {
                    callback.onItemError("File not found: " + file, ERROR_FILE_NOT_FOUND);
                    callback.onItemResolved(null);
                    return;
                }
                callback.onItemResolved(new TrackInfo(file.getPath()));
            }
        });
    }
}

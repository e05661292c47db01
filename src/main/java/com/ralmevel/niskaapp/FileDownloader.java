/*
 * Runs as an IntentService: onStartCommand sees each intent on the main thread as it arrives, and
 * onHandleIntent takes them one at a time, in arrival order, on the worker thread. A cancel
 * therefore acts twice. On arrival it adds its URI to cancelledUris, which the copy loop checks on
 * each buffer. When its own turn comes on the worker, it removes that URI again. Every result
 * leaves through send(), which copies the request's extras onto the local broadcast so that a
 * receiver can match it to its request.
 */
package com.ralmevel.niskaapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time on the worker thread, and
 * broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Every broadcast carries
 * the request's extras back. The bytes go to a partial file that becomes TO_PATH only once
 * complete, so a failed or cancelled download leaves nothing at TO_PATH.
 */
public class FileDownloader extends IntentService {
    /**
     * A cancel request carries the FROM_URI to stop and is queued like a download, so that its own
     * later turn can clear the mark.
     */
    private static final String ACTION_CANCEL = "com.ralmevel.niskaapp.FileDownloader.action.CANCEL";
    /**
     * Broadcast actions are this prefix followed by DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED
     * or ERROR.
     */
    private static final String BROADCAST_PREFIX = "com.ralmevel.niskaapp.FileDownloader.broadcast.";

    /**
     * URIs whose download is to stop. Filled on the main thread, so a cancel reaches a download
     * that is under way or still queued.
     */
    private final Set<String> cancelledUris = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread before the intent joins the queue, so a copy loop already running
     * for that URI sees the mark at its next buffer. The intent still goes to super so that
     * onHandleIntent can later clear the mark.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.add(intent.getStringExtra("com.ralmevel.niskaapp.extra.FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String uri = intent.getStringExtra("com.ralmevel.niskaapp.extra.FROM_URI");
        // Clearing the mark here keeps a later download of the same URI from being stopped by a
        // stale cancel.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this cancel has ended by now.
            cancelledUris.remove(uri);
            return;
        }
        File file = new File(intent.getStringExtra("com.ralmevel.niskaapp.extra.TO_PATH"));
        // The partial file sits beside the target: a TO_PATH of /x/a.mp3 downloads into
        // /x/a.mp3.part, and FileOutputStream truncates any partial file left from before.
        File partFile = new File(file.getPath() + ".part");
        broadcast("DOWNLOADING", intent);
        // DOWNLOADING has already gone out, so a receiver sees DOWNLOADING then DOWNLOADED with no
        // PROGRESS between them.
        if (file.exists() && !intent.getBooleanExtra("com.ralmevel.niskaapp.extra.OVERWRITE", false)) {
            // The file that is already there is kept.
            broadcast("DOWNLOADED", intent);
            return;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.ralmevel.niskaapp.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any code other than 200, 206 included, is turned into an IOException and ends as an
            // ERROR broadcast.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.ralmevel.niskaapp.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: a Content-Type of "Audio/MPEG; charset=x" becomes
            // "audio/mpeg" before the lookup, so list entries only match when written in lower
            // case.
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + contentType);
            }

            // This is -1 when the server sends no length, and that value is passed unchanged in
            // every PROGRESS broadcast.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            long lastProgressTime = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check comes before the write, so the buffer read when the cancel is seen
                    // is thrown away.
                    if (cancelledUris.contains(uri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // At most a few progress broadcasts a second.
                    long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first chunk always broadcasts; after
                    // that the 250 ms gap allows at most four a second from the loop.
                    if (now - lastProgressTime >= 250) {
                        lastProgressTime = now;
                        broadcastProgress(intent, progressBytes, totalBytes);
                    }
                }
            }
            // The second test catches a cancel that arrived after the last read, so a download
            // cancelled at its very end is still dropped rather than reported DOWNLOADED.
            if (cancelled || cancelledUris.contains(uri)) {
                partFile.delete();
                broadcast("CANCELLED", intent);
                return;
            }
            // This sends the full byte count, which the throttle may have skipped for the last
            // chunks.
            broadcastProgress(intent, progressBytes, totalBytes);
            // && binds tighter than ||, so the rename is tried only when there is no old file or
            // its delete worked. For OVERWRITE the old file stays in place until a complete copy
            // is ready.
            if (file.exists() && !file.delete() || !partFile.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
            broadcast("DOWNLOADED", intent);
        } catch (IOException e) {
            // This also covers a failure mid-copy. Where the exception has no message, toString
            // stands in as ERROR_MESSAGE.
            partFile.delete();
            Intent error = new Intent(BROADCAST_PREFIX + "ERROR");
            error.putExtra("com.ralmevel.niskaapp.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            send(error, intent);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent progress = new Intent(BROADCAST_PREFIX + "PROGRESS");
        progress.putExtra("com.ralmevel.niskaapp.extra.PROGRESS_BYTES", progressBytes);
        progress.putExtra("com.ralmevel.niskaapp.extra.TOTAL_BYTES", totalBytes);
        send(progress, request);
    }

    private void broadcast(String name, Intent request) {
        send(new Intent(BROADCAST_PREFIX + name), request);
    }

    /**
     * Every outgoing broadcast passes through here. The request's extras are put after the
     * broadcast's own, so a request extra with the same key would replace the broadcast's value.
     */
    private void send(Intent broadcast, Intent request) {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT and TIMESTAMP go back.
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

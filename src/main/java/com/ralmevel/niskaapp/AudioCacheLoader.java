package com.ralmevel.niskaapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a map, registers it under that name with AudioCacheService,
 * and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set when the service is stopped under a running load, whose map is then dropped.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.ralmevel.niskaapp.extra.FILENAME");
        String action;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            if (cancelled) {
                action = "com.ralmevel.niskaapp.AudioCacheLoader.broadcast.CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, map);
                action = "com.ralmevel.niskaapp.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (FileNotFoundException e) {
            action = "com.ralmevel.niskaapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.ralmevel.niskaapp.AudioCacheLoader.broadcast.ERROR";
        }

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ralmevel.niskaapp.extra.FILENAME", filename);
        broadcast.putExtra("com.ralmevel.niskaapp.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.ralmevel.niskaapp.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

package com.ralmevel.niskaapp;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished after its cache file stopped being the current one: marks KEY
 * downloaded and saved in that file's map, writes the file, and broadcasts SAVED, CANCELLED or
 * ERROR with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Set when the service is stopped under a running update, which then reports CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AudioCacheService starts this as a foreground service, so it has to go to the
        // foreground at once.
        startForeground(R.id.audio_cache_updater_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.ralmevel.niskaapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.ralmevel.niskaapp.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ralmevel.niskaapp.extra.KEY");
        String action = "com.ralmevel.niskaapp.AudioCacheUpdater.broadcast.ERROR";
        try {
            // The map registered for the file, else the one in the file, else a new one.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                }
            }
            map.setSaved(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);
            action = cancelled ? "com.ralmevel.niskaapp.AudioCacheUpdater.broadcast.CANCELLED"
                    : "com.ralmevel.niskaapp.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ralmevel.niskaapp.extra.KEY", key);
        broadcast.putExtra("com.ralmevel.niskaapp.extra.PATH", intent.getStringExtra("com.ralmevel.niskaapp.extra.PATH"));
        broadcast.putExtra("com.ralmevel.niskaapp.extra.AUTOPLAY",
                intent.getBooleanExtra("com.ralmevel.niskaapp.extra.AUTOPLAY", false));
        broadcast.putExtra("com.ralmevel.niskaapp.extra.AUTOPLAY_INTENT",
                (PendingIntent) intent.getParcelableExtra("com.ralmevel.niskaapp.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

/*
 * Declares the operations a client can call on the audio cache, each addressed by an item's string
 * key, along with a listener type for status changes.
 */
package com.ralmevel.niskaapp;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache. AudioCacheService implements it.
 */
public interface AudioCacheController {
    /**
     * AudioCacheMap.setStatus calls this after it stores the new status, whenever a listener has
     * been set.
     */
    interface AudioCacheListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    String getCacheDirectory();

    void markItemSaved(String key, boolean isSaved);

    void setProgress(String key, int progress);

    void setProgressAndStatus(String key, int progress, CacheItem.Status status);

    void setItemStatus(String key, CacheItem.Status status);

    boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent playIntent);

    boolean requestDownload(String key);

    void cancelDownload(String key);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getItemPath(String key);

    String getItemFile(String key);

    void setCurrentFile(String filename);

    void mergeAndDelete(String filename);
}

package com.ralmevel.niskaapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
    /* === Managed Caches === */
    static private Map<String, AudioCacheMap> cacheMaps;
    /**
     * Empty means no file is active. Saves and loads that fall back to the current file then do
     * nothing.
     */
    private String currentFileName = "";
    /**
     * Name of the save this service started and is waiting on. It blocks a second save of the same
     * name and filters the saver's SAVED, CANCELLED and ERROR broadcasts. Empty when idle.
     */
    private String savingFileName;
    /**
     * When that save started. SAVED makes it the save time, since later changes may not be written.
     */
    private long savingStartTime;
    /**
     * Plays the same role for loads: a load for this name is not started again until it reports
     * back.
     */
    private String loadingFileName;
    /**
     * A load held back until the running save ends. The saver receiver starts it on any outcome of
     * that save.
     */
    private String pendingLoadFileName = "";
    /**
     * Number of downloads keeping the foreground notification up.
     */
    private int activeDownloads;

    /* === Status Check === */
    private long lastSaveTime;
    /**
     * Wall-clock millis. The cache counts as changed only while lastChangeTime is strictly greater
     * than lastSaveTime, so equal stamps mean unchanged.
     */
    private long lastChangeTime;

    /* === Notification Service Fields === */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /* === Delete listener === */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /* === Cache Map === */
    private AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), deleteListener);

    /* === Downloads In/Out === */
    private Set<String> pendingDownloads;

    /* === Binder === */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, and every binder wraps this same service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Every map created in this class gets this capacity.
     */
    static int getCacheCapacity() {
        return 1024;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize the Local Broadcast Manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.context = getApplicationContext();

        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android 8.0. The id must match the one given to the builder in
        // getNotificationBuilder, or notifications on those versions are not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        if (cache == null || cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), this.deleteListener);
        }
        // Enable automatic status propagation to app
        this.cache.statusListener = this.statusListener;

        // Initialize the FileDownloader BroadcastReceiver
        if (downloaderReceiver == null)
        {
            // Each receiver is registered once per instance. onDestroy unregisters it and resets
            // the field to null, so a later onCreate registers it again.
            IntentFilter filter = new IntentFilter("com.ralmevel.niskaapp.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ralmevel.niskaapp.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ralmevel.niskaapp.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ralmevel.niskaapp.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ralmevel.niskaapp.FileDownloader.broadcast.ERROR");
            // A broadcast matches only if every category it carries is listed in the filter, so
            // senders that add CATEGORY_DEFAULT still reach this receiver.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Initialize the SAVER BroadcastReceiver
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ralmevel.niskaapp.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ralmevel.niskaapp.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ralmevel.niskaapp.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts empty, meaning no save is in flight.
                this.savingFileName = "";
            }
        }

        // Initialize the LOADER BroadcastReceiver
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ralmevel.niskaapp.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ralmevel.niskaapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ralmevel.niskaapp.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ralmevel.niskaapp.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                this.loadingFileName = "";
            }
        }

        // Initialize the UPDATED BroadcastReceiver
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ralmevel.niskaapp.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ralmevel.niskaapp.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ralmevel.niskaapp.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save below, so this instance never sees
        // that save's SAVED broadcast and lastSaveTime stays as it was.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the in-progress name lets the final save below start even if a save of the
            // same file was still running.
            this.savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the cache on exit
        saveIfChanged();

        // Release the cache map
        if (this.cache != null) {
            // The map can stay reachable through cacheMaps after this service is gone. Detaching
            // both listeners stops it from calling back into a destroyed service. activateFile and
            // the merge handler reattach them when the map is reused.
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        this.cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The start intent and its action must both be non-null, since the action is compared with
        // no null check.
        String action = intent.getAction();
        if (action.equals("com.ralmevel.niskaapp.AudioCache.action.START")) {
            // no-op
        }
        else if (action.equals("com.ralmevel.niskaapp.AudioCache.action.SAVE_CACHE"))
        {
            // Parcel cache file name
            String fileName = intent.getStringExtra("com.ralmevel.niskaapp.extra.FILENAME");

            // if filename is empty, then default to current cache
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0)
            {
                // When both names are empty, saveFile does nothing.
                fileName = this.currentFileName;
            }

            // see if we're supposed to check for changes before saving
            if (!intent.getBooleanExtra("com.ralmevel.niskaapp.extra.ONLY_IF_CHANGED", false) || this.isChangedSinceSave())
            {
                // Start asynchronous save of cache
                saveFile(fileName);
            }

        }
        else if (action.equals("com.ralmevel.niskaapp.AudioCache.action.LOAD_CACHE"))
        {
            // Parcel cache file name
            String fileName = intent.getStringExtra("com.ralmevel.niskaapp.extra.FILENAME");
            // Do nothing if filename is empty
            if (fileName != null && fileName.length() > 0)
            {
                // An explicit name wins. With no name the current file is reloaded, and with
                // neither nothing happens.
                startLoader(fileName);
            }
            else if (this.currentFileName != null && this.currentFileName.length() > 0)
            {
                startLoader(this.currentFileName);
            }
        }
        else if (action.equals("com.ralmevel.niskaapp.AudioCache.action.SET_ITEM"))
        {

        }
        else if (action.equals("com.ralmevel.niskaapp.AudioCache.action.DOWNLOAD")) {
            // Parcel key parameter
            String key = intent.getStringExtra("com.ralmevel.niskaapp.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ralmevel.niskaapp.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ralmevel.niskaapp.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralmevel.niskaapp.extra.AUTOPLAY_INTENT");
            this.download(key, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.ralmevel.niskaapp.AudioCache.action.DELETE"))
        {
            // Parcel key parameter
            String key = intent.getStringExtra("com.ralmevel.niskaapp.extra.FROM_URI");

            // The result is dropped, so a failed delete reports nothing back to the sender of this
            // intent.
            this.deleteItem(key);

        }
        // The service is not restarted by the system after being killed
        return START_NOT_STICKY;
    }

    // Makes the given cache file the current one, reusing a registered map or loading a new one
    private void activateFile(String fileName, boolean preserveMaps)
    {
        // Listeners are reattached because onDestroy clears them from maps that stay registered.
        // With preserveMaps, the current map's entries are merged into the registered or new map
        // before it takes over.
        AudioCacheMap existing = AudioCacheService.getCache(fileName);
        if (existing != null)
        {
            existing.deleteListener = this.deleteListener;
            existing.statusListener = this.statusListener;
            if (preserveMaps && this.cache != null && existing != this.cache)
            {
                // Merge existing into new
                existing.mergeFrom(this.cache);
            }

            // Use the cached version
            this.cache = existing;
        }
        else
        {
            // Create a new Map
            AudioCacheMap previous = this.cache;
            this.cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), this.deleteListener);
            if (preserveMaps && previous != null)
            {
                // Merge existing into new
                this.cache.mergeFrom(previous);
            }

            // Enable automatic status propagation to app
            this.cache.statusListener = this.statusListener;

            // The new map is registered before loading so later lookups by this name find it. The
            // map it replaces is merged into it only with preserveMaps.
            registerCache(fileName, cache);

            // Load the new map
            this.startLoader(fileName);
        }

        // This is the current screen's map now
        this.currentFileName = fileName;
    }

    ///
    /// Save File
    ///
    private void saveFile(String filename)
    {
        // Always saves the current map, whatever name is passed. setCurrentFile relies on this to
        // save under the old name before switching.
        startSaver(filename, this.cache);
    }

    ///
    /// Start the saver service for the given map, unless that file is already being saved
    ///
    private void startSaver(String filename, AudioCacheMap map)
    {
        // Skips an empty name, a null map, or a name already being saved. The intent carries only
        // the file name, so the map is registered under that name for lookup.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(this.savingFileName))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, map);
            intent.putExtra("com.ralmevel.niskaapp.extra.FILENAME", filename);
            this.savingFileName = filename;
            this.savingStartTime = System.currentTimeMillis();
            // The saver is started as a foreground service. From Android 8.0 it has to call
            // startForeground shortly after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    ///
    /// Start the loader service for the given file, unless that file is already being loaded
    ///
    final void startLoader(String filename)
    {
        // Does not check savingFileName, so a load can run while a save is in progress.
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFileName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ralmevel.niskaapp.extra.FILENAME", filename);
            this.loadingFileName = filename;
            startService(intent);
            // Starting the held-back load clears it, so the saver receiver does not start it a
            // second time.
            if (filename.equals(this.pendingLoadFileName))
            {
                this.pendingLoadFileName = "";
            }
        }
    }

    ///
    /// Save the current cache if it changed since the last save
    ///
    private void saveIfChanged()
    {
        // lastSaveTime moves only when SAVED arrives. Until then, repeated calls are held back
        // only by the savingFileName check in startSaver.
        if (this.isChangedSinceSave())
        {
            startSaver(this.currentFileName, this.cache);
        }
    }

    ///
    /// Remember that a cache file could not be found
    ///
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            // Flags are stored in private preferences under "notfound_" plus the file name, and
            // mergeAndDelete reads them. This class only ever sets them to true.
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply() writes to disk asynchronously, but a read straight afterwards
                    // already sees the new value in memory.
                    editor.apply();
                }
            }
        }
    }

    ///
    /// Has changes
    ///
    private boolean isChangedSinceSave()
    {
        return this.lastChangeTime > this.lastSaveTime;
    }

    ///
    /// Whether a download for the key was started by this service and has not finished yet
    ///
    final boolean isPendingDownload(String key)
    {
        // Null-safe for both the set and the key.
        return (this.pendingDownloads != null &&
                key != null &&
                this.pendingDownloads.contains(key));
    }

    ///
    /// Track a download that is in progress
    ///
    private void addPendingDownload(String key)
    {
        // create the Child Set
        if (this.pendingDownloads == null)
        {
            // Created on first use. The completion handlers set it back to null once the last key
            // is removed.
            this.pendingDownloads = new ArraySet<>();
        }

        // Because it is a set, a key added here and again on DOWNLOADING is stored only once.
        this.pendingDownloads.add(key);
    }

    ///
    /// Shared builder for the download notification
    ///
    private NotificationCompat.Builder getNotificationBuilder() {
        // One builder is shared and changed in place. Content text and progress set on it carry
        // into every later build() until they are overwritten, and download() resets only the
        // text.
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    ///
    /// Count a new download and keep the service in the foreground
    ///
    private void showForegroundNotification(Notification notification) {
        // ensure that we have a download in progress
        activeDownloads++;

        // always update the notification state single instance
        startForeground(R.id.audio_download_notification, notification);
    }


    ///
    /// Give back the share of a request that started no download
    ///
    private void releaseForegroundNotification() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    ///
    /// Static methods for accessing cache maps
    ///
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        // Empty names are ignored. A null map removes the entry, since ConcurrentHashMap rejects
        // null values.
        if (filename == null || filename.length() == 0)
        {
            return;
        }

        if (cacheMaps == null)
        {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (cacheMaps != null) {
            if (cache != null) {
                cacheMaps.put(filename, cache);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name or when nothing is registered under it.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if (filename == null || filename.length() == 0)
        {
            return null;
        }

        if (cacheMaps != null) {
            return cacheMaps.get(filename);
        } else {
            return null;
        }
    }

    // AudioCacheController API
    @Override
    public final String getCacheDirectory() {
        // Returns "" when no map is active.
        if (this.cache != null) {
            return this.cache.getDirectory();
        }
        return "";
    }

    @Override
    public final void markItemSaved(String key, boolean isSaved) {
        if (this.cache != null) {
            this.cache.setSaved(key, isSaved);
        }
    }

    @Override
    public final void setProgress(String key, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(key, progress);
        }
    }


    @Override
    public final void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setProgressAndStatus(key, progress, status);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setStatus(key, status);
        }
    }

    @Override
    public final boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent playIntent) {
        // A repeat request for a key already in flight returns before the notification and
        // counter, so it does not raise activeDownloads.
        if (this.isPendingDownload(key))
        {
            // download is already in progress
            // don't start it again!
            return true;
        }

        // show the notification immediately
        NotificationCompat.Builder builder = this.getNotificationBuilder();
        // The notification goes up before any check, so the service is in the foreground before
        // the downloader starts.
        Notification notification = builder.setContentText("").build();
        this.showForegroundNotification(notification);

        if (this.cache != null && key != null && key.length() > 0)
        {
            // check to see whether we need to overwrite
            if (!overwrite && this.cache.isCached(key))
            {
                // A cached entry is reused only if its file still exists on disk. Otherwise the
                // item is downloaded again.
                String path = this.cache.getPath(key);
                File file = new File(path);
                if (file.exists())
                {
                    // if the original file exists then we don't need to download
                    this.cache.setStatus(key, CacheItem.Status.READY);

                    // already in cache
                    this.broadcastAlreadyInCache(key, path);
                    this.releaseForegroundNotification();

                    // not downloaded
                    return true;
                }
            }

            // Check for network access
            if (ConnectivityChecker.isNetworkAvailable())
            {
                // aim to QUEUE the item
                this.cache.setStatus(key, CacheItem.Status.QUEUED);

                // Kick off Download Service for this key's value
                File outputDir = new File(this.cache.getDirectory());
                // mkdirs returns false when the directory already exists, so its result is not
                // checked.
                outputDir.mkdirs();

                // Output to cache
                String path = this.cache.getTempPath(key);
                this.cache.setTempPath(key, path);

                Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloaderIntent.putExtra("com.ralmevel.niskaapp.extra.FROM_URI", key);
                downloaderIntent.putExtra("com.ralmevel.niskaapp.extra.TO_PATH", this.cache.getPath(key));
                downloaderIntent.putExtra("com.ralmevel.niskaapp.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.ralmevel.niskaapp.extra.AUTOPLAY", autoPlay);
                // Lets the receivers tell whether a result belongs to the file that was current
                // when this download started.
                downloaderIntent.putExtra("com.ralmevel.niskaapp.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                downloaderIntent.putExtra("com.ralmevel.niskaapp.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null)
                {
                    downloaderIntent.putExtra("com.ralmevel.niskaapp.extra.AUTOPLAY_INTENT", playIntent);
                }
                downloaderIntent.putExtra("com.ralmevel.niskaapp.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.ralmevel.niskaapp.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                startService(downloaderIntent);

                // Tracked after the downloader starts. From now on, a second request for this key
                // returns early.
                this.addPendingDownload(key);
                // downloading
                return true;
            }
        }

        // failed to download
        this.releaseForegroundNotification();
        return false;
    }

    @Override
    public final boolean requestDownload(String key) {
        // Never overwrites a cached file and never autoplays.
        return this.download(key, false, false, null);
    }

    @Override
    public final void cancelDownload(String key) {
        if (this.cache != null && key != null && key.length() > 0)
        {
            // If the item is downloading, kick off the download service to clear
            CacheItem.Status status = this.cache.getStatus(key);
            // Only queued or running downloads are cancelled. The outcome comes back later as a
            // CANCELLED broadcast, which updates the status and the counters.
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
            {
                Intent cancelIntent = new Intent("com.ralmevel.niskaapp.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                cancelIntent.putExtra("com.ralmevel.niskaapp.extra.FROM_URI", key);
                cancelIntent.putExtra("com.ralmevel.niskaapp.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.ralmevel.niskaapp.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    @Override
    public final boolean deleteItem(String key) {
        // Returns false when there is no map, the key is empty, there is no network, or nothing is
        // cached. Otherwise returns true, even when the path is empty.
        if (this.cache == null || key == null || key.length() == 0) {
            // no cache?
            return false;
        } else if (!ConnectivityChecker.isNetworkAvailable()) {
            // no network access
            return false;
        } else if (!this.cache.isCached(key)) {
            // nothing cached for this key
            return false;
        } else {
            final String path = this.cache.getPath(key);
            if (path != null && path.length() > 0)
            {
                File file = new File(path);
                if (file.exists())
                {
                    // The check runs asynchronously. The callback updates the map that was current
                    // when the check began, even if the file has switched or the service is gone.
                    final AudioCacheMap map = this.cache;
                    FileCheckTask task = new FileCheckTask(new FileCheckTask.FileCheckCallback() {
                        @Override
                        public void onChecked(boolean success) {
                            if (success) {
                                map.setSaved(key, false);
                                map.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                }
                else
                {
                    // If the file is already gone, the entry is reset but no DELETED broadcast is
                    // sent.
                    cache.setSaved(key, false);
                    cache.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
    }

    @Override
    public final CacheItem getItem(String key) {
        if (this.cache != null) {
            return this.cache.getItem(key);
        } else {
            // Returns an empty item rather than null when no map is active.
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean hasItem(String key) {
        boolean result = false;
        if (this.cache != null) {
            result = this.cache.hasItem(key);
        }
        return result;
    }

    @Override
    public final boolean isCached(String key) {
        boolean result = false;
        if (this.cache != null) {
            result = this.cache.isCached(key);
        }
        return result;
    }

    @Override
    public final String getItemPath(String key) {
        String result = "";
        if (this.cache != null) {
            result = this.cache.getPath(key);
        }
        return result;
    }

    @Override
    public final String getItemFile(String key) {
        String result = "";
        if (this.cache != null) {
            result = this.cache.getFile(key);
        }
        return result;
    }

    @Override
    public final void setCurrentFile(String filename) {
        // filename must be non-null.
        if (filename.length() > 0)
        {
            if (this.cache != null)
            {
                if (filename.equals(this.currentFileName))
                {
                    // nothing to do, it's already on screen
                    return;
                }

                // Nothing is saved on this path, because the entries gathered so far have no file
                // name to be saved under.
                if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                    // no current file yet, so keep the existing entries
                    this.activateFile(filename, true);
                    return;
                }

                // Cache the existing map
                AudioCacheService.registerCache(this.currentFileName, this.cache);

                // Initiate save immediately if possible
                this.saveFile(this.currentFileName);
            }
            // Also reached when no map is active; nothing is registered or saved first in that
            // case.
            this.activateFile(filename, false);
        }

    }

    @Override
    public final void mergeAndDelete(String filename) {
        // filename must be non-null. Names marked not found and the current file are skipped. The
        // result is handled by the MERGE_AND_DELETE branch of the loader receiver.
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences preferences = this.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
            if (!notFound) {
                if (!filename.equals(this.currentFileName)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    intent.putExtra("com.ralmevel.niskaapp.extra.FILENAME", filename);
                    intent.putExtra("com.ralmevel.niskaapp.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    // AudioCacheController ends

    /*
     * === Broadcasts Start ===
     */
    final void broadcastDeleted(String key, String savedPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.ralmevel.niskaapp.AudioCache.broadcast.DELETED");

        // broadcasts are always default
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // pass the key URI back to the caller
        intent.putExtra("com.ralmevel.niskaapp.extra.FROM_URI", key);
        intent.putExtra("com.ralmevel.niskaapp.extra.TO_PATH", savedPath);

        // deliver the broadcast intent
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String savedPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.ralmevel.niskaapp.AudioCache.broadcast.DOWNLOADED");

        // broadcasts are always default
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // pass the key URI back to the caller
        intent.putExtra("com.ralmevel.niskaapp.extra.FROM_URI", key);
        intent.putExtra("com.ralmevel.niskaapp.extra.TO_PATH", savedPath);

        // deliver the broadcast intent
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.ralmevel.niskaapp.AudioCache.broadcast.ALREADY_IN_CACHE");

        // broadcasts are always default
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // pass the key URI back to the caller
        intent.putExtra("com.ralmevel.niskaapp.extra.FROM_URI", key);
        intent.putExtra("com.ralmevel.niskaapp.extra.TO_PATH", path);

        // deliver the broadcast intent
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.ralmevel.niskaapp.AudioCache.broadcast.LOADED");

        // broadcasts are always default
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // pass the file name back to the caller
        intent.putExtra("com.ralmevel.niskaapp.extra.FILENAME", filename);

        // deliver the broadcast intent
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares its action with broadcastErrorMessage. This variant carries an empty FILE and no
     * ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ralmevel.niskaapp.AudioCache.broadcast.ERROR");

        // broadcasts are always default
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // no file is associated with this error
        intent.putExtra("com.ralmevel.niskaapp.extra.FILE", "");

        // deliver the broadcast intent
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.ralmevel.niskaapp.AudioCache.broadcast.CANCELLED");

        // broadcasts are always default
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // pass the file name back to the caller
        intent.putExtra("com.ralmevel.niskaapp.extra.FILENAME", filename);

        // deliver the broadcast intent
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE carries the key here. The downloader error path puts the message text in FILE instead.
     */
    final void broadcastErrorMessage(String key, String messageText) {
        Intent intent = new Intent();
        intent.setAction("com.ralmevel.niskaapp.AudioCache.broadcast.ERROR");

        // broadcasts are always default
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // pass the message and the key back to the caller
        intent.putExtra("com.ralmevel.niskaapp.extra.ERROR_MESSAGE", messageText);
        intent.putExtra("com.ralmevel.niskaapp.extra.FILE", key);

        // deliver the broadcast intent
        localBroadcastManager.sendBroadcast(intent);
    }
    /*
     * === Broadcasts End ===
     */

    /*
     * === Receivers Start ===
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // check for the intent action
            String action = intent.getAction();

            // Only the save this service started is acted on. SAVED for any other name, or
            // arriving after savingFileName was cleared, is ignored. The save time is when the save
            // started, so a change made while the save was running still counts as unsaved.
            if ("com.ralmevel.niskaapp.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.ralmevel.niskaapp.extra.FILENAME");

                // only process if the saved file is the one we think we are currently saving
                if (filename != null && filename.equals(savingFileName)) {

                    // The cache counts as unchanged until the next change after the save started
                    lastSaveTime = savingStartTime;

                    // broadcast the success
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.ralmevel.niskaapp.AudioCache.broadcast.SAVED");

                    // broadcasts are always default
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // pass the file name back to the caller
                    savedIntent.putExtra("com.ralmevel.niskaapp.extra.FILENAME", filename);

                    // deliver the broadcast intent
                    localBroadcastManager.sendBroadcast(savedIntent);

                    // pending save has completed
                    savingFileName = "";

                    // When load is pending and save has finished, can start loading
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        // dequeue the item from the pending load
                        startLoader(pendingLoadFileName);
                        // startLoader already clears this when the names match. This line also
                        // clears it when startLoader skipped the load because that file is already
                        // loading.
                        pendingLoadFileName = "";
                    }

                }
            }
            else if ("com.ralmevel.niskaapp.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.ralmevel.niskaapp.extra.FILENAME");
                // A cancelled save leaves lastSaveTime untouched, so the cache still counts as
                // changed and the next saveIfChanged tries again.
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);

                    // pending cancellation has completed
                    savingFileName = "";

                    // When load is pending and save has finished, can start loading
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        // dequeue the item from the pending load
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.ralmevel.niskaapp.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.ralmevel.niskaapp.extra.FILENAME");
                // Like a cancellation, a failed save leaves the cache counted as changed.
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();

                    // failed save has completed
                    savingFileName = "";

                    // When load is pending and save has finished, can start loading
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        // dequeue the item from the pending load
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // check for the intent action
            String action = intent.getAction();

            if ("com.ralmevel.niskaapp.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.ralmevel.niskaapp.extra.FILENAME");
                // A load that is not a merge is only acted on for the current file. A LOADED
                // broadcast for any other name is ignored.
                if (filename != null && filename.length() > 0) {
                    // Merge load. The map registered under the loaded name absorbs the current map
                    // and becomes the current map under currentFileName. The loaded name is then
                    // dropped from cacheMaps and marked not found, so mergeAndDelete will not load
                    // it again.
                    if (intent.getBooleanExtra("com.ralmevel.niskaapp.extra.MERGE_AND_DELETE", false)) {
                        boolean success = false;
                        if (filename.length() > 0 && !filename.equals(currentFileName)) {
                            // Only a map already registered under the loaded name can be merged.
                            // If none is registered, nothing changes and no LOADED broadcast is
                            // sent.
                            AudioCacheMap cache = AudioCacheService.getCache(filename);
                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusListener;
                                if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                    // Merge existing into new
                                    cache.mergeFrom(AudioCacheService.this.cache);
                                }

                                // Use the cached version
                                AudioCacheService.this.cache = cache;

                                AudioCacheService.registerCache(currentFileName, cache);

                                // Clean up the file
                                File mergedFile = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The on-disk copy goes to FileCheckTask with a
                                // callback that ignores the result.
                                final String path = mergedFile.getAbsolutePath();
                                if (mergedFile.exists()) {
                                    FileCheckTask task = new FileCheckTask(new EmptyFileCheckCallback(AudioCacheService.this, path));
                                    task.execute(path);
                                }

                                // Delete Empty Map copies for the key
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                success = true;
                            }
                        }

                        if (success) {
                            // Stamping a change makes the merged map count as unsaved, so the next
                            // saveIfChanged writes it under the current name.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // Use the cached version
                        activateFile(filename, true);
                        if (filename.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }

                        // Cache has been recently loaded
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

                        // broadcast the success
                        broadcastLoaded(filename);

                        // pending load has completed
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.ralmevel.niskaapp.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.ralmevel.niskaapp.extra.FILENAME");
                // Only the load in progress is reported. Its name is cleared so the same file can
                // be loaded again.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);

                    // pending cancellation has completed
                    loadingFileName = "";
                }
            }
            else if ("com.ralmevel.niskaapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.ralmevel.niskaapp.extra.FILENAME");
                // For merge loads, a missing file is recorded so mergeAndDelete skips it next
                // time. No error is broadcast.
                if (intent.getBooleanExtra("com.ralmevel.niskaapp.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();

                    // pending load has completed
                    loadingFileName = "";
                }
            }
            else if ("com.ralmevel.niskaapp.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.ralmevel.niskaapp.extra.FILENAME");
                // Errors from merge loads are dropped. Only the file this service is loading
                // reports an error.
                if (!intent.getBooleanExtra("com.ralmevel.niskaapp.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();

                    // pending load has completed
                    loadingFileName = "";
                }

            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // check for the intent action
            String action = intent.getAction();

            // Check whether the intent corresponds to the current file being downloaded
            String filename = intent.getStringExtra("com.ralmevel.niskaapp.extra.AUDIO_CACHE_FILENAME");
            // onDestroy unregisters the receivers before it sets the cache field to null, so cache
            // is non-null in these handlers. An event counts for this service if it names the
            // current file or the current map already holds the key.
            boolean isOnScreenFile = filename != null &&
                    filename.equals(currentFileName);

            if ("com.ralmevel.niskaapp.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra("com.ralmevel.niskaapp.extra.FROM_URI");
                // Handle in case the user engaged the next screen and needs
                // to still know the download is taking place
                if (key != null && key.length() > 0 && (isOnScreenFile || cache.hasItem(key)))
                {
                    String path = intent.getStringExtra("com.ralmevel.niskaapp.extra.TO_PATH");

                    // update the status immediately
                    cache.setStatus(key, CacheItem.Status.DOWNLOADING);

                    // Enqueue, if necessary, for child Maps
                    addPendingDownload(key);

                    // broadcast the progress
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.ralmevel.niskaapp.AudioCache.broadcast.DOWNLOADING");

                    // broadcasts are always default
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // pass the key URI back to the caller
                    savedIntent.putExtra("com.ralmevel.niskaapp.extra.FROM_URI", key);
                    savedIntent.putExtra("com.ralmevel.niskaapp.extra.TO_PATH", path);

                    // deliver the broadcast intent
                    localBroadcastManager.sendBroadcast(savedIntent);
                }
            }
            if ("com.ralmevel.niskaapp.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String key = intent.getStringExtra("com.ralmevel.niskaapp.extra.FROM_URI");
                if (key != null && key.length() > 0) {

                    // Handle the case the item belongs to the current cache
                    if (isOnScreenFile || cache.hasItem(key)) {
                        String path = intent.getStringExtra("com.ralmevel.niskaapp.extra.TO_PATH");

                        // update the status immediately
                        cache.setSaved(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.ralmevel.niskaapp.extra.AUTOPLAY", false)) {
                            // play the music if requested
                            PendingIntent playIntent = intent.getParcelableExtra("com.ralmevel.niskaapp.extra.AUTOPLAY_INTENT");
                            try {
                                if (playIntent != null) {
                                    playIntent.send();
                                }
                            } catch (PendingIntent.CanceledException cex) {
                                // unable to play due to task being detached
                            }
                        }

                        // Computed before the key leaves pendingDownloads, because after removal
                        // isPendingDownload would be false and the active count would never drop
                        // for this download.
                        boolean stopping = isOnScreenFile || isPendingDownload(key);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // broadcast the success
                        broadcastDownloaded(key, path);

                        // The last download to finish saves the cache if it changed and removes
                        // the foreground notification.
                        if (stopping) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }

                    // Handle the case intent does not correspond to the visible screen
                    if (!isOnScreenFile) {
                        // The download belongs to another cache file, so that file is updated
                        // through the updater service.
                        String path = intent.getStringExtra("com.ralmevel.niskaapp.extra.TO_PATH");
                        if (filename != null &&
                                !filename.isEmpty() &&
                                key != null &&
                                !key.isEmpty() &&
                                path != null &&
                                !path.isEmpty()) {
                            // update the cache file
                            Intent updaterIntent = new Intent("com.ralmevel.niskaapp.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // Every original extra, including AUTOPLAY and AUTOPLAY_INTENT,
                                // goes to the updater. For another file's download, autoplay runs
                                // when the updater's SAVED broadcast comes back.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.ralmevel.niskaapp.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.ralmevel.niskaapp.extra.KEY", key);
                            updaterIntent.putExtra("com.ralmevel.niskaapp.extra.PATH", path);
                            // Started as a foreground service, like the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }

                }
            }
            else if ("com.ralmevel.niskaapp.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String key = intent.getStringExtra("com.ralmevel.niskaapp.extra.FROM_URI");

                // Handle in case the user engaged the next screen and needs
                // to still know the download is taking place
                if (key != null && key.length() > 0 && (isOnScreenFile || cache.hasItem(key)))
                {
                    // Byte counts are narrowed to int for the progress bar, so values above
                    // 2,147,483,647 wrap to negative numbers. Missing extras default to 0.
                    long progressBytes = intent.getLongExtra("com.ralmevel.niskaapp.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.ralmevel.niskaapp.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.ralmevel.niskaapp.extra.TO_PATH");

                    // Prepare notification
                    String notificationText = "";
                    if (path != null) {
                        // Keeps the part after the last slash, and falls back to a backslash.
                        // "/a/b/song.mp3" gives "song.mp3", "dir\a.mp3" gives "a.mp3", a path
                        // ending in a separator gives "", and a path with no separator is used
                        // whole.
                        int start = path.lastIndexOf('/');
                        if (start < 0) {
                            start = path.lastIndexOf('\\');
                        }
                        if (start >= 0) {
                            notificationText = path.substring(start + 1);
                        } else {
                            notificationText = path;
                        }
                    }
                    NotificationCompat.Builder progressBuilder =
                            getNotificationBuilder()
                                    .setContentText(notificationText)
                                    .setProgress((int)totalBytes, (int)progressBytes, false);
                    Notification progressNotification = progressBuilder.build();
                    // Uses the same id as startForeground, so this update replaces the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification,
                            progressNotification);

                }
            }
            else if ("com.ralmevel.niskaapp.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.ralmevel.niskaapp.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isOnScreenFile || cache.hasItem(key))) {

                    // update the status immediately
                    cache.setStatus(key, CacheItem.Status.CANCELLED);

                    boolean stopping = isOnScreenFile || isPendingDownload(key);

                    if (stopping) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // a download is completing
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.ralmevel.niskaapp.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.ralmevel.niskaapp.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isOnScreenFile || cache.hasItem(key))) {

                    // update the status immediately
                    cache.setStatus(key, CacheItem.Status.ERROR);
                    String messageText = intent.getStringExtra("com.ralmevel.niskaapp.extra.ERROR_MESSAGE");
                    if (messageText != null && messageText.length() > 0) {
                        // This path puts the message in FILE and sets no ERROR_MESSAGE, unlike
                        // broadcastErrorMessage. Listeners must read FILE to get it.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.ralmevel.niskaapp.AudioCache.broadcast.ERROR");

                        // broadcasts are always default
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // the message is passed in the file extra
                        errorIntent.putExtra("com.ralmevel.niskaapp.extra.FILE", messageText);

                        // deliver the broadcast intent
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    boolean stopping = isOnScreenFile || isPendingDownload(key);

                    if (stopping) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // a download is completing
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // check for the intent action
            String action = intent.getAction();
            // DOWNLOADED is broadcast in both branches. Only a key this service tracked as pending
            // also releases its share of activeDownloads.
            if ("com.ralmevel.niskaapp.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.ralmevel.niskaapp.extra.KEY");
                if (key != null && key.length() > 0) {

                    String path = intent.getStringExtra("com.ralmevel.niskaapp.extra.PATH");

                    // play the music if requested
                    if (intent.getBooleanExtra("com.ralmevel.niskaapp.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.ralmevel.niskaapp.extra.AUTOPLAY_INTENT");
                        try {
                            if (playIntent != null) {
                                playIntent.send();
                            }
                        } catch (PendingIntent.CanceledException cex) {
                            // unable to play due to task being detached
                        }
                    }

                    // broadcast the success
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.ralmevel.niskaapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.ralmevel.niskaapp.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Only tracked keys change the counter. Cancellations for keys this service
                    // did not track are ignored.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.ralmevel.niskaapp.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.ralmevel.niskaapp.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Same accounting as a cancellation; errors for keys that were not tracked are
                    // ignored.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /*
     * === Receivers End ===
     */


    // Private Fields
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheController.AudioCacheListener listener;

    /* === Listener === */
    private AudioCacheController.AudioCacheListener statusListener = new AudioCacheController.AudioCacheListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {

            lastChangeTime = System.currentTimeMillis();

            // Broadcast an update message to show progress
            Intent intent = new Intent();
            intent.setAction("com.ralmevel.niskaapp.AudioCache.broadcast.STATUS_CHANGE");

            // broadcasts are always default
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // pass the status back to the caller
            intent.putExtra("com.ralmevel.niskaapp.extra.STATUS", status.name());
            intent.putExtra("com.ralmevel.niskaapp.extra.FILE", key);

            // deliver the broadcast intent
            localBroadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }

        }
    };
}

/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time, and
 * reports each outcome through local broadcasts. Every status change goes both to a volatile field
 * and to private SharedPreferences, so other components can ask for it through the static readers
 * without binding. The static last playlist links the steps: a successful load or expansion stores
 * it, and both expand and save start from it, so they only work after something has set it. Cancel
 * is handled in onStartCommand, on the main thread, by flagging the store and expander objects
 * that the worker thread checks between steps.
 */
package com.ralmevel.niskaapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590015513_63c7142126_PlaylistManager extends IntentService {

    public static String getKeyPrefix() {
        return "com.ralmevel.niskaapp.Audioplayer_1590015513_63c7142126.PlaylistManager.";
    }

    private static final String ACTION_LOAD = "com.ralmevel.niskaapp.Audioplayer_1590015513_63c7142126.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ralmevel.niskaapp.Audioplayer_1590015513_63c7142126.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ralmevel.niskaapp.Audioplayer_1590015513_63c7142126.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ralmevel.niskaapp.Audioplayer_1590015513_63c7142126.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.ralmevel.niskaapp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ralmevel.niskaapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.ralmevel.niskaapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ralmevel.niskaapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralmevel.niskaapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralmevel.niskaapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralmevel.niskaapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.ralmevel.niskaapp.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ralmevel.niskaapp.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.ralmevel.niskaapp.Audioplayer_1590015513_63c7142126.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralmevel.niskaapp.Audioplayer_1590015513_63c7142126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralmevel.niskaapp.Audioplayer_1590015513_63c7142126.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ralmevel.niskaapp.Audioplayer_1590015513_63c7142126.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.ralmevel.niskaapp.Audioplayer_1590015513_63c7142126.PlaylistManager.broadcast.ERROR";

    private static final String PLAYLIST_MANAGER_PREFERENCES = "com.ralmevel.niskaapp.Audioplayer_1590015513_63c7142126.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Shared by every instance of the service. It is set by the loaded and expanded broadcasts and
     * by setLastPlaylist, and read by the expand and save actions.
     */
    private static Playlist lastPlaylist;
    /**
     * Only the cancel intent sets this, and nothing clears it afterwards, so it stays set for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * broadcastError and broadcastPlaylistNotLoaded copy this name into EXTRA_STATUS, so it must
     * be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the store of the latest load or save, replaced on each one. It is volatile so the main
     * thread sees the worker's assignment when it marks the store cancelled.
     */
    private volatile Playlist.PlaylistStore playlistFile;
    /**
     * Holds the latest expansion. The main thread cancels it in onStartCommand and onDestroy while
     * the worker checks it after expanding.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1590015513_63c7142126_PlaylistManager() {
        super("Audioplayer_1590015513_63c7142126_PlaylistManager");
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component and still
     * reports the last value written after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, because that test needs
     * maxAgeMillis > 0. Any stored playlist is then accepted whatever its timestamp, where a
     * missing extra would mean one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590015513_63c7142126_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Gives UNKNOWN when the preferences or the key are missing. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not an enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(KEY_STATUS)) {
                String statusString = sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, judged by the current status. A pending or running
        // load is marked cancelled by writing its loadState directly.
        if (status != PlaylistStatus.SAVING &&
                playlistFile != null &&
                (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
        }
        if (expander != null &&
                (expander.isExpanding() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel has to act here because onHandleIntent runs intents in turn, so a queued
            // cancel would only be seen after the running work had finished. The intent is still
            // passed to super, which queues it, and the empty branch in onHandleIntent then
            // consumes it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
            // A null or empty filename is rejected before any store is created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Any of the three cancellation signals beats the result, even if a playlist was read.
            // The expander checked here can be left over from an earlier expand on this instance.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // loadPlaylist has already set FRESH, STALE, NOT_FOUND or ERROR_LOADING. A null
            // playlist sends NOT_LOADED with that status attached.
            if (playlist != null) {
                broadcastPlaylistLoaded(playlist, filename);
            } else {
                broadcastPlaylistNotLoaded(filename);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the last playlist, normally the one set by a previous load
            // broadcast.
            final Playlist shallowPlaylist = getLastPlaylist();
            if (shallowPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = shallowPlaylist.id;
            // Each resource id defaults to 0, which is not a valid resource id, so getStringArray
            // below would throw unless the sender supplies all four.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, because "".equals(null) is false. With the extra
            // true, savePlaylist then runs and rejects it with ERROR_SAVING, after the expansion
            // has already been broadcast.
            final boolean saveAfterExpanding = !("".equals(filename)) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlist;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, shallowPlaylist.id);
                return;
            } else if (shallowPlaylist == null) {
                playlist = null;
            } else {
                final Resources resources = getResources();
                if (resources == null) {
                    playlist = null;
                } else {
                    expander = new Playlist.PlaylistExpander(shallowPlaylist.id, shallowPlaylist.title);
                    if (expander == null) {
                        playlist = null;
                    } else {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Copies the playback state so the expanded playlist resumes at the same
                        // track, position and mode.
                        expander.currentTrack = shallowPlaylist.currentTrack;
                        expander.shuffle = shallowPlaylist.shuffle;
                        expander.repeat = shallowPlaylist.repeat;
                        expander.position = shallowPlaylist.position;

                        playlist = expander.expand(files, titles, descriptions, trackTypes)
                                .toPlaylist();
                    }
                }
            }
            // A cancel that arrived during expand() discards whatever it produced.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // The order matters: status EXPANDED, then AudioService, then the broadcast, which
            // replaces the last playlist, then the optional save. After a save, the persisted
            // status ends as SAVED or ERROR_SAVING rather than EXPANDED.
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.doPlaylistExpanded(playlist);
                broadcastPlaylistExpanded(playlist);
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {

            // A null last playlist or a bad filename ends in ERROR_SAVING inside savePlaylist.
            setStatus(PlaylistStatus.SAVING);
            final Playlist shallowPlaylist = getLastPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(shallowPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {

        }
    }

    /**
     * Returns non-null only for a fresh playlist, which is also passed to AudioService. Cancelled,
     * failed, stale, missing and unreadable files all give null, each with its own status set here
     * except the first two.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistStore();
        if (playlistFile == null) {
            return null;
        }
        try {
            // Read before open so the time spent opening does not add to the age.
            long checkMillis = System.currentTimeMillis();

            playlistFile.load(this, filename);
            // No status is set here, so it stays LOADING. The caller catches the cancelled case,
            // but a failed load is broadcast as NOT_LOADED with status LOADING.
            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                return playlist;
            }
            // Example: with a one-day limit of 86,400,000 ms and a timestamp two days old, the age
            // is 172,800,000, which is over the limit, so the result is STALE. A timestamp later
            // than checkMillis gives a negative age and is also stale.
            long playlistAge = checkMillis - playlistFile.timestamp;
            if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = playlistFile.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.doPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Sets the field and the preferences together so this instance and the static readers agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, status.name());
        // commit writes synchronously, so readStatus in another component sees the new status as
        // soon as this returns.
        editor.commit();
    }

    /**
     * Creating a new store replaces playlistFile, so a cancel arriving now flags the save store
     * instead of the earlier load store. onDestroy leaves that store alone while the status is
     * SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistStore(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status is always attached, while the filename and playlist id are added only when known,
     * so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so receivers that call getLastPlaylist see the playlist just loaded,
        // and a later expand or save starts from it.
        setLastPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist replaces the shallow one, so a following ACTION_SAVE stores the
        // full track list.
        setLastPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}

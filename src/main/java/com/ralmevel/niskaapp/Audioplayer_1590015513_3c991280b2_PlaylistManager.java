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

/**
 * Audioplayer_1590015513_3c991280b2.PlaylistManager provides a simple interface for loading and saving a playlist asynchronously
 * in a {@link Playlist} object, and for "expanding" a pre-defined playlist into a user-managed one.
 * Load, save and expand operations are performed in the background. Their results
 * are sent as local broadcasts.
 */
@SuppressWarnings("deprecation")
public class Audioplayer_1590015513_3c991280b2_PlaylistManager extends IntentService {

	/**
	 * Gets the prefix for action names included in intents.
	 * @return  prefix for intent action names
	 */
	public static String getActionPrefix() {
		// Every action and broadcast name below starts with this prefix, so changing it renames
		// all of them, and receivers filtering on the old names stop matching.
		return "com.ralmevel.niskaapp.Audioplayer_1590015513_3c991280b2" + ".PlaylistManager.";
	}

	// Intent action names
	private static final String INTENT_ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String INTENT_ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String INTENT_ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String INTENT_ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	// Intent action names for broadcast messages
	private static final String INTENT_ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String INTENT_ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String INTENT_ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String INTENT_ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String INTENT_ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

	// Intent extra information names
	private static final String EXTRA_FILENAME = "com.ralmevel.niskaapp.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.ralmevel.niskaapp.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ralmevel.niskaapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralmevel.niskaapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.ralmevel.niskaapp.PlaylistManager.extra.STATUS";
	// Array resources used when expanding playlists
	private static final String EXTRA_FILES_RES_ID = "com.ralmevel.niskaapp.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ralmevel.niskaapp.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralmevel.niskaapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralmevel.niskaapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * getStatus and persistStatus must both use this name, or status readers see only UNKNOWN.
	 */
	private static final String PREFS_NAME = "com.ralmevel.niskaapp.Audioplayer_1590015513_3c991280b2" + ".PlaylistManager";
	
	// Preference keys
	private static final String PREF_KEY_STATUS = "STATUS";
	
	public Audioplayer_1590015513_3c991280b2_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1590015513_3c991280b2_PlaylistManager");
	}

    private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager = null;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistStore playlistLoader = null;

	private volatile Playlist.PlaylistExpander playlistExpander = null;

	private volatile boolean cancelled = false;

	// Current status of the loader or saver job.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Builds a load request with maximum age 0, which turns off the staleness check in
	 * doLoadPlaylist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(INTENT_ACTION_LOAD, null, context, Audioplayer_1590015513_3c991280b2_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onDestroy() {
		// A store that is saving is not marked cancelled when the status is SAVING, so a save
		// already under way runs on.
		if(status != PlaylistStatus.SAVING && playlistLoader != null) {
			if(playlistLoader.isLoading() || playlistLoader.isSaving()) {
				playlistLoader.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
			}
		}
		if(playlistExpander != null) {
			if(playlistExpander.isPending() || playlistExpander.isExpanding()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent runs requests one
			// at a time, so a queued cancel would only arrive after the running job ended.
			if(INTENT_ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistLoader != null) {
					playlistLoader.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
				}
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued; onHandleIntent ignores it when it comes up.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Loads a playlist in the background. Error and completion events are sent as local broadcasts.
	 * Once the playlist is loaded, AudioService.doPlaylistLoaded(playlist) is called.
	 * 
	 * @param filename  the file to load
	 * @param maxAgeMilliseconds  maximum age in milliseconds that the playlist can have before it is discarded as stale
	 */
	private void doLoadPlaylist(String filename, long maxAgeMilliseconds) {
		// LOADING is persisted before the filename is checked, so readers of getStatus see it even
		// for a request that fails at once.
		setStatus(PlaylistStatus.LOADING);
		if(filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistStore();
		if(playlistLoader != null) {
			try {
				// The time is taken before loading, so the time spent loading does not add to the
				// playlist's age.
				long asOf = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long playlistAge = asOf - playlistLoader.timestamp;
					// A max age of 0 or less disables the check. With a max of 86,400,000 ms and a
					// timestamp 90,000,000 ms old, the playlist is STALE; a timestamp in the
					// future also counts as stale.
					if(maxAgeMilliseconds > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the loaded broadcast goes out and before
						// currentPlaylist is replaced in broadcastPlaylistLoaded.
						AudioService.doPlaylistLoaded(playlist);
					}
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		/**
		 * If loading was cancelled, report it as an error.
		 */
		if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
			return;
		}
		
		if(playlist != null) {
			broadcastPlaylistLoaded(playlist, filename);
		} else {
			// Stale, not found, read errors and failed loads all end here; the status extra tells
			// them apart.
			broadcastPlaylistNotLoaded(filename);
		}
	}

	/**
	 * Sets the status of the PlaylistManager to one of its enumerated values.
	 * @param s  PlaylistStatus value describing status of the last playlist operation
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		// commit() writes synchronously, so the status is stored before any broadcast that
		// follows.
		persistStatus(PREF_KEY_STATUS, status);
	}

	/**
	 * Gets the status of the last playlist operation
	 * @param contextWrapper  used to obtain handle to Shared Preferences
	 * @return  PlaylistStatus value describing status of the last playlist operation
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if(prefs != null) {
        	if(prefs.contains(PREF_KEY_STATUS)) {
        		String s = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
        		// valueOf throws IllegalArgumentException if the stored name is no longer a
        		// PlaylistStatus constant, so renaming constants breaks reading statuses already
        		// stored.
        		status = PlaylistStatus.valueOf(s);
        	}
    	}
		return status;
	}

	/**
	 * Returns whether the PlaylistManager is expanding a playlist.
	 * @param contextWrapper  used to obtain handle to Shared Preferences
	 * @return true if the PlaylistManager is expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns whether the PlaylistManager is loading a playlist or expanding one.
	 * @param contextWrapper  used to obtain handle to Shared Preferences
	 * @return true if the PlaylistManager is loading or expanding a playlist
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns whether the PlaylistManager is saving a playlist or expanding one.
	 * @param contextWrapper  used to obtain handle to Shared Preferences
	 * @return true if the PlaylistManager is saving a playlist or expanding one.
	 */
	static boolean isBusy(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Persists, in Shared Preferences, the status of the last playlist operation.
	 * @param key  Key associated with this value in Shared Preferences
	 * @param stat  Persisted value
	 */
	private void persistStatus(String key, PlaylistStatus stat) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
	            editor.putString(key, stat.name());
	            editor.commit();
            }
        }
	}
	
	/**
	 * Gets the playlist last loaded or expanded by the PlaylistManager
	 * @return  current Playlist
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so it is shared by every instance of the service; SAVE requests write out
		// whatever this holds.
		return currentPlaylist;
	}
		
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Null intents are ignored.
		if(intent == null) return;
		
		String action = intent.getAction();
		
		if(INTENT_ACTION_LOAD.equals(action)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the max age is one day, 86,400,000 ms; createLoadIntent always
			// supplies 0.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			doLoadPlaylist(filename, maxAgeMillis);
		} else if(INTENT_ACTION_EXPAND.equals(action)) {
			doExpandPlaylist(intent);
		} else if(INTENT_ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The playlist saved is the one current when this request runs, not when it was
			// queued.
			savePlaylist(currentPlaylist, filename);
		} else if(INTENT_ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	/**
	 * Broadcasts that the last playlist load operation has completed.
	 * @param playlist  loaded playlist; nothing is broadcast if it is null
	 * @param filename  file from which the playlist was loaded
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(INTENT_ACTION_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(playlist != null) {
		    // Only a non-null playlist replaces currentPlaylist.
		    currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(INTENT_ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts that there was an error during the last operation.
	 * @param filename  filename parameter of the load, save or expand operation. Ignored if null, may be an empty string.
	 * @param playlistId  playlist ID parameter of expand operation. Ignored if null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(INTENT_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Saves a playlist to a file. Error and completion events are sent as local broadcasts.
	 * 
	 * @param playlist  the playlist to save
	 * @param filename  the file to save to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Reuses the loader field, so onDestroy sees this store and leaves it alone while the
		// status is SAVING.
		playlistLoader = new Playlist.PlaylistStore(playlist);
		if(playlistLoader == null) return;
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			// Only an IOException reaches the error path below.
			return;
		} catch(IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Broadcasts that the last save operation has completed.
	 * @param filename  file in which the playlist is saved
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(INTENT_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Expands the current playlist in the background, using the array resources named in the intent.
	 * Error and completion events are sent as local broadcasts.
	 * 
	 * @param intent  the expand request
	 */
	private void doExpandPlaylist(Intent intent) {
        setStatus(PlaylistStatus.EXPANDING);
        
		Playlist playlist = null;
		// A local copy of the static field is taken, so the whole expansion works on one playlist.
		Playlist expandFrom = currentPlaylist;
			
		if(expandFrom == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		String playlistId = expandFrom.id;
		boolean save = false;
		// All four resource ids must be supplied; getStringArray throws
		// Resources.NotFoundException for the default 0.
		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
		// A null filename passes this test, so save can be true with no filename; savePlaylist
		// then reports ERROR_SAVING.
		if(!"".equals(saveToFilename)) {
			save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		}
		if(cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, expandFrom.id);
			return;
		} else if(expandFrom != null) {
			Resources resources = getResources();
			if(resources != null) {
				playlistExpander = new Playlist.PlaylistExpander(expandFrom.id, expandFrom.title);
				if(playlistExpander != null) {
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					// The ids recorded on the expander come from the source playlist, while the
					// arrays come from the intent's ids.
					playlistExpander.filesResId = expandFrom.filesResId;
					playlistExpander.titlesResId = expandFrom.titlesResId;
	                playlistExpander.descriptionsResId = expandFrom.descriptionsResId;
	                playlistExpander.trackTypesResId = expandFrom.trackTypesResId;
					playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
				}
			}
		}

		// A cancel during expand() overrides a completed result.
		if(playlistExpander != null) {
			if(playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		}
		
		if(playlist != null) {
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.doPlaylistExpanded(playlist);
		} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
			return;
		}
		
		if(playlist != null) {
			// This makes the expanded playlist current before it is saved.
			broadcastPlaylistExpanded(playlist);
		}
		if(save) {
			// A failed save turns the status from EXPANDED to ERROR_SAVING and adds an error
			// broadcast after the expanded one.
			savePlaylist(playlist, saveToFilename);
		}
		
	}
	
	/**
	 * Broadcasts that the last expand operation has completed.
	 * @param playlist  new, expanded playlist
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(INTENT_ACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(playlist != null) {
		    currentPlaylist = playlist;
		    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
    
}

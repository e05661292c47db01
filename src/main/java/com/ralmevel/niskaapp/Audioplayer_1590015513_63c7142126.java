/*
 * Shows the playlist's tracks in a list and, when a track is tapped, a dialog of its details.
 * onCreate registers a local receiver for the playlist manager's three broadcasts and then starts
 * a load of the playlist file. A not-loaded reply starts an expansion of the predefined playlist
 * from resource arrays, and a loaded or expanded reply shows the manager's last playlist. A tap
 * shows a progress dialog and hands the track to TrackResolver. Its callback reads metadata off
 * the main thread, then fills the activity's info fields and panel on the main thread before
 * showing the info dialog.
 */
package com.ralmevel.niskaapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen and the app's launcher: lists the tracks of its playlist, and shows a track's
 * info when it is tapped.
 */
@SuppressWarnings("deprecation")
public class Audioplayer_1590015513_63c7142126 extends Activity {
    /**
     * Named both in the load request made by onCreate and as the file the expansion is told to
     * save to, so both requests refer to the same file.
     */
    static final String PLAYLIST_FILENAME = "player_playlist";
    private static final String PLAYLIST_ID = "predefined";

    /**
     * Action and broadcast names are built on the manager's key prefix, while the extra names
     * below are fixed strings. Each must equal the name the manager uses, or the intent goes
     * unmatched or its extras go unread.
     */
    private static final String ACTION_EXPAND = Audioplayer_1590015513_63c7142126_PlaylistManager.getKeyPrefix() + "action.EXPAND";
    private static final String BROADCAST_PLAYLIST_LOADED = Audioplayer_1590015513_63c7142126_PlaylistManager.getKeyPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = Audioplayer_1590015513_63c7142126_PlaylistManager.getKeyPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = Audioplayer_1590015513_63c7142126_PlaylistManager.getKeyPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_FILENAME = "com.ralmevel.niskaapp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.ralmevel.niskaapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ralmevel.niskaapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralmevel.niskaapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralmevel.niskaapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralmevel.niskaapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Ids for the managed dialogs of showDialog and onCreateDialog, deprecated APIs, which is why
     * the class suppresses deprecation warnings.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /* === Track info, shown by the track info dialog === */
    String trackErrorMessage;
    /**
     * Each field is formatted into its own string resource by refreshTrackViews and reset to empty
     * by clearTrackState.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoLocation = "";
    /**
     * Set true only after a track's fields have been filled, and set back to false by
     * clearTrackState.
     */
    boolean trackInfoShown;
    /**
     * Inflated on first need by prepareTrackPanel and then reused, so every track info dialog
     * shows this same view.
     */
    private View trackPanel;

    /**
     * Backs the adapter; showPlaylist replaces its contents and then notifies the adapter.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a not-loaded reply starts an expansion; loaded and expanded replies both take
            // the else branch.
            if (BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // No saved playlist yet: the predefined one is expanded and saved.
                expandPredefinedPlaylist();
            } else {
                // The playlist comes from the manager's getLastPlaylist, not from the intent, and
                // showPlaylist accepts a null one.
                showPlaylist(Audioplayer_1590015513_63c7142126_PlaylistManager.getLastPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_1, parent, false);
                // ViewHolder is abstract, so an empty anonymous subclass wraps the inflated row.
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Rows are recycled, so the click listener is set again on each bind, capturing
                // the item at this position.
                final AudioItem item = tracks.get(position);
                ((TextView) holder.itemView).setText(item.title);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showTrackInfo(item);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return tracks.size();
            }
        };
        RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        trackList.setAdapter(adapter);

        // A broadcast's categories must all appear in the filter, so listing CATEGORY_DEFAULT lets
        // broadcasts that add that category still match.
        IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
        filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so a quick reply is not sent while no receiver is
        // listening.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        startService(Audioplayer_1590015513_63c7142126_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; after this, the playlist broadcasts no longer
        // reach this activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * The manager's last playlist is set to a new Playlist with the predefined id and the
     * localized title before the expansion starts. The intent carries the ids of four resource
     * arrays rather than their contents.
     */
    private void expandPredefinedPlaylist() {
        Audioplayer_1590015513_63c7142126_PlaylistManager.setLastPlaylist(
                new Playlist(PLAYLIST_ID, getString(R.string.playlist_title)));
        Intent intent = new Intent(ACTION_EXPAND, null, this, Audioplayer_1590015513_63c7142126_PlaylistManager.class);
        intent.putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    /**
     * A null playlist leaves the list empty. Otherwise its track references are added to this
     * list, so later changes to the playlist's own list show only after the next call.
     */
    private void showPlaylist(Playlist playlist) {
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
    }

    private void showTrackInfo(AudioItem item) {
        // The progress dialog stays up until ShowTrackInfoError, ShowItemInfo or
        // MetadataLoadedCallback removes it on the main thread.
        showDialog(DIALOG_PROGRESS);
        TrackResolver.resolve(item, new TrackResolvedCallback(this, item));
    }

    /**
     * Runs on the resolver's thread, so the metadata is read there and handed to the main thread.
     */
    static void handleTrackResolved(final Audioplayer_1590015513_63c7142126 activity, final AudioItem item,
                                    TrackInfo result) {
        // There are three outcomes. A null result shows the error toast, a result with no path
        // shows only the item's own fields, and a path is opened to read the artist, album and
        // genre.
        if (result == null) {
            activity.runOnUiThread(new ShowTrackInfoError(activity));
        } else if (result.path == null) {
            activity.runOnUiThread(new ShowItemInfo(activity, item));
        } else {
            // Stays null if setDataSource or extraction throws, and MetadataLoadedCallback then
            // shows those three fields as empty.
            TrackMetadata metadata = null;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(result.path);
                metadata = new TrackMetadata(
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
            } catch (RuntimeException e) {
                // an unreadable file leaves the metadata null
            }
            // Kept in its own try, so the retriever is released whether or not reading failed.
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing is left to release
            }
            // Copied into finals so the Runnable can capture them; the callback then runs on the
            // main thread.
            final TrackMetadata loaded = metadata;
            final TrackMetadataCallback callback = new MetadataLoadedCallback(activity, item);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onMetadataLoaded(loaded);
                }
            });
        }
    }

    /**
     * Leaves trackErrorMessage and trackPanel as they are.
     */
    static void clearTrackState(Audioplayer_1590015513_63c7142126 activity) {
        activity.infoTitle = "";
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoLocation = "";
        activity.trackInfoShown = false;
    }

    /**
     * Makes the track info panel once, and shows the current info fields in it.
     */
    static void prepareTrackPanel(Audioplayer_1590015513_63c7142126 activity) {
        // Inflated with no parent, since the AlertDialog becomes its container through setView.
        if (activity.trackPanel == null) {
            activity.trackPanel = activity.getLayoutInflater().inflate(R.layout.track_info, null);
        }
        refreshTrackViews(activity);
    }

    static void refreshTrackViews(Audioplayer_1590015513_63c7142126 activity) {
        View panel = activity.trackPanel;
        // Returns before the first inflation, so a refresh made before prepareTrackPanel changes
        // nothing.
        if (panel == null) {
            return;
        }
        ((TextView) panel.findViewById(R.id.info_title)).setText(activity.getString(R.string.info_title, activity.infoTitle));
        ((TextView) panel.findViewById(R.id.info_artist)).setText(activity.getString(R.string.info_artist, activity.infoArtist));
        ((TextView) panel.findViewById(R.id.info_album)).setText(activity.getString(R.string.info_album, activity.infoAlbum));
        ((TextView) panel.findViewById(R.id.info_genre)).setText(activity.getString(R.string.info_genre, activity.infoGenre));
        ((TextView) panel.findViewById(R.id.info_comment)).setText(activity.getString(R.string.info_comment, activity.infoComment));
        ((TextView) panel.findViewById(R.id.info_location)).setText(activity.getString(R.string.info_location, activity.infoLocation));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // A managed dialog is built here only on its first showDialog, or again after
        // removeDialog. The progress dialog is removed each time and so rebuilt, while the track
        // info dialog is kept and reused. That is why its panel views are refreshed before each
        // showing.
        if (id == DIALOG_PROGRESS) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading));
            dialog.setIndeterminate(true);
            return dialog;
        } else if (id == DIALOG_TRACK_INFO) {
            // Fills the panel's views before the dialog wraps it.
            prepareTrackPanel(this);
            return new AlertDialog.Builder(this)
                    .setView(trackPanel)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        // Unknown ids go to the framework's default handling.
        return super.onCreateDialog(id);
    }

    /** Passes the result of resolving a track back to the player activity. */
    static final class TrackResolvedCallback implements TrackResolver.ResolveCallback {
        /**
         * Holds a strong reference to the activity for as long as this callback is kept.
         */
        final Audioplayer_1590015513_63c7142126 outer;
        final AudioItem item;

        TrackResolvedCallback(Audioplayer_1590015513_63c7142126 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onItemResolved(TrackInfo result) {
            // Delegates with the activity and item captured when the callback was made.
            Audioplayer_1590015513_63c7142126.handleTrackResolved(this.outer, this.item, result);
        }

        @Override
        public final void onItemError(String message, int errorCode) {
            // Only a missing file or location keeps the message for display.
            if (errorCode == TrackResolver.ERROR_FILE_NOT_FOUND || errorCode == TrackResolver.ERROR_NO_LOCATION) {
                // Other codes leave any earlier message in place.
                this.outer.trackErrorMessage = message;
            }
        }
    }

    /** Fills the track info fields from loaded metadata and shows the track info dialog. */
    static final class MetadataLoadedCallback implements TrackMetadataCallback {
        final Audioplayer_1590015513_63c7142126 outer;
        final AudioItem item;

        MetadataLoadedCallback(Audioplayer_1590015513_63c7142126 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onMetadataLoaded(TrackMetadata metadata) {
            // Removing, rather than dismissing, drops the progress dialog, so the next showDialog
            // for it builds a new one.
            this.outer.removeDialog(DIALOG_PROGRESS);
            // Resets all six fields and the flag before this track's values are written, so
            // trackInfoShown is false while they are filled.
            Audioplayer_1590015513_63c7142126.clearTrackState(this.outer);
            this.outer.infoTitle = this.item.title;
            // With null metadata, artist, album and genre are set empty so values from a previous
            // track are not shown.
            if (metadata != null) {
                this.outer.infoArtist = metadata.artist;
                this.outer.infoAlbum = metadata.album;
                this.outer.infoGenre = metadata.genre;
            } else {
                this.outer.infoArtist = "";
                this.outer.infoAlbum = "";
                this.outer.infoGenre = "";
            }
            // The comment field is always empty on this path.
            this.outer.infoComment = "";
            this.outer.infoLocation = this.item.location;
            // Views refresh only after every info field is set, and the panel is prepared after
            // trackInfoShown is set.
            Audioplayer_1590015513_63c7142126.refreshTrackViews(this.outer);
            this.outer.trackInfoShown = true;
            // On the first tap, trackPanel is null, so the refresh above does nothing; this call
            // inflates the panel and fills it, and showDialog then calls onCreateDialog, which
            // prepares it once more. On later taps, the refresh above has already filled the
            // existing panel.
            Audioplayer_1590015513_63c7142126.prepareTrackPanel(this.outer);
            this.outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /** Shows the track info dialog using only the item's own data. */
    static final class ShowItemInfo implements Runnable {
        final Audioplayer_1590015513_63c7142126 outer;
        final AudioItem item;

        ShowItemInfo(Audioplayer_1590015513_63c7142126 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            // Removed like on the metadata path, so a later tap rebuilds the progress dialog.
            this.outer.removeDialog(DIALOG_PROGRESS);
            Audioplayer_1590015513_63c7142126.clearTrackState(this.outer);
            // Unlike the metadata callback, the panel is prepared before the info fields are filled
            // and before trackInfoShown is set.
            Audioplayer_1590015513_63c7142126.prepareTrackPanel(this.outer);
            // On first use the panel was just inflated showing the cleared fields; the refresh
            // below then writes these values into it.
            this.outer.infoTitle = this.item.title;
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
            this.outer.infoComment = "";
            this.outer.infoLocation = this.item.location;
            Audioplayer_1590015513_63c7142126.refreshTrackViews(this.outer);
            this.outer.trackInfoShown = true;
            this.outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /** Closes the progress dialog and reports that the track info could not be obtained. */
    static final class ShowTrackInfoError implements Runnable {
        /**
         * Keeps only the activity, since the error path shows no item data.
         */
        final Audioplayer_1590015513_63c7142126 outer;

        ShowTrackInfoError(Audioplayer_1590015513_63c7142126 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // No track info fields or flags are changed on this path.
            this.outer.removeDialog(DIALOG_PROGRESS);
            // Shown for the long duration; the dialogs are not reopened on this path.
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}

/*
 * Holds a playlist as plain mutable fields and offers two ways to produce one. PlaylistStore reads
 * or writes it as a binary record in app-private storage, and PlaylistExpander builds it from four
 * parallel string arrays. Both are meant to run on a worker thread while another thread polls
 * their state or cancels them. A cancel only takes effect at checkpoints, and a cancelled run
 * yields null rather than a partial playlist. save writes the record field by field in exactly the
 * order that load reads it.
 */
package com.ralmevel.niskaapp;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks, where the player stands in it, and the array resources that it was
 * expanded from.
 */
public class Playlist {
    final String id;
    final String title;
    final List<AudioItem> tracks = new ArrayList<>();
    int currentTrack;
    boolean shuffle;
    boolean repeat;
    int position;
    /**
     * The four resource ids are kept as plain ints and saved with the playlist; nothing here
     * resolves them.
     */
    int filesResId;
    int titlesResId;
    int descriptionsResId;
    int trackTypesResId;

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads a playlist from, or writes one to, the app's private file of the given name. Another
     * thread may set loadState to CANCELLED; a cancelled or failed read gives no playlist.
     */
    static class PlaylistStore {
        /**
         * One state serves both load and save, so a single store records whichever of the two ran
         * last.
         */
        enum LoadState {
            PENDING,
            LOADING,
            SAVING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * This is volatile so that a CANCELLED set from another thread is seen by the read loop.
         * It moves from PENDING to LOADING or SAVING, then to DONE or FAILED. start and finish
         * never move it away from CANCELLED.
         */
        volatile LoadState loadState = LoadState.PENDING;
        /**
         * When the file that was read was written, in milliseconds.
         */
        long timestamp;
        /**
         * This is set by the constructor for saving, or by load only after every field and track
         * has been read.
         */
        private Playlist playlist;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException where there is no such file.
         */
        void load(Context context, String filename) throws IOException {
            if (!start(LoadState.LOADING)) {
                return;
            }
            // The read order mirrors save exactly: timestamp, id, title, eight int or boolean
            // fields, then a track count followed by four strings per track. A change to either
            // side must be made to both.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                timestamp = in.readLong();
                Playlist read = new Playlist(in.readUTF(), in.readUTF());
                read.currentTrack = in.readInt();
                read.shuffle = in.readBoolean();
                read.repeat = in.readBoolean();
                read.position = in.readInt();
                read.filesResId = in.readInt();
                read.titlesResId = in.readInt();
                read.descriptionsResId = in.readInt();
                read.trackTypesResId = in.readInt();
                // A cancel stops the loop between tracks. playlist is still assigned, but
                // createPlaylist then returns null because finish leaves CANCELLED in place. A
                // file cut short throws EOFException, which is an IOException and so ends in
                // FAILED.
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
                    read.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                playlist = read;
            } catch (IOException e) {
                // The state is set before the rethrow, so a thread polling hasFailed sees FAILED
                // once the exception is out.
                finish(LoadState.FAILED);
                throw e;
            }
            // This is also reached after a cancel mid-read; finish then keeps CANCELLED.
            finish(LoadState.DONE);
        }

        /**
         * The playlist that load read; null when it was cancelled or failed.
         */
        Playlist createPlaylist(Context context) {
            // A store given its playlist for saving also returns it here once save has finished
            // with DONE.
            return loadState == LoadState.DONE ? playlist : null;
        }

        /**
         * save needs the playlist given to the constructor. openFileOutput truncates the old file
         * first, so a failure midway leaves a short file that a later load reports as FAILED.
         */
        void save(Context context, String filename) throws IOException {
            if (!start(LoadState.SAVING)) {
                return;
            }
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                // The save time is written first, and load hands it back in timestamp.
                out.writeLong(System.currentTimeMillis());
                out.writeUTF(playlist.id);
                out.writeUTF(playlist.title);
                out.writeInt(playlist.currentTrack);
                out.writeBoolean(playlist.shuffle);
                out.writeBoolean(playlist.repeat);
                out.writeInt(playlist.position);
                out.writeInt(playlist.filesResId);
                out.writeInt(playlist.titlesResId);
                out.writeInt(playlist.descriptionsResId);
                out.writeInt(playlist.trackTypesResId);
                // The count written here is what bounds the read loop in load; writeUTF throws
                // UTFDataFormatException for a string longer than 65535 encoded bytes.
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    out.writeUTF(track.location);
                    out.writeUTF(track.title);
                    out.writeUTF(track.description);
                    out.writeUTF(track.trackType);
                }
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
            finish(LoadState.DONE);
        }

        boolean isPending() {
            return loadState == LoadState.PENDING;
        }

        boolean isRunning() {
            return isLoading() || isSaving();
        }

        boolean isLoading() {
            return loadState == LoadState.LOADING;
        }

        boolean isSaving() {
            return loadState == LoadState.SAVING;
        }

        boolean isCancelled() {
            return loadState == LoadState.CANCELLED;
        }

        boolean hasFailed() {
            return loadState == LoadState.FAILED;
        }

        /**
         * A store cancelled before it started stays cancelled.
         */
        private boolean start(LoadState state) {
            if (isCancelled()) {
                return false;
            }
            loadState = state;
            return true;
        }

        /**
         * Because CANCELLED is never overwritten, a cancel that arrives during a load or save is
         * what the caller sees afterwards.
         */
        private void finish(LoadState state) {
            if (!isCancelled()) {
                loadState = state;
            }
        }
    }

    /**
     * Turns a predefined playlist into a user-managed one: a track for each entry of four parallel
     * arrays. cancel() stops it between tracks.
     */
    static class PlaylistExpander {
        /**
         * These settings are set by the caller and copied as they stand into the Playlist that
         * toPlaylist builds.
         */
        final String id;
        final String title;
        int currentTrack;
        boolean shuffle;
        boolean repeat;
        int position;
        int filesResId;
        int titlesResId;
        int descriptionsResId;
        int trackTypesResId;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * pending stays true until expand is first called, and expanding is true only while its
         * loop runs. All three are volatile so that a polling thread sees them.
         */
        private volatile boolean pending = true;
        private volatile boolean expanding;
        private volatile boolean cancelled;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * An entry missing from the titles, descriptions or track types is empty.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Example: files {a, b, c} with titles {x} gives the tracks (a, x), (b, ""), (c, "").
            // Entries beyond files.length in the other arrays are ignored. Returning this lets a
            // call chain on into toPlaylist.
            pending = false;
            expanding = true;
            // The cancel is checked before each track. Tracks added before it stay in the list,
            // but toPlaylist then returns null.
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i],
                        i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "",
                        i < trackTypes.length ? trackTypes[i] : ""));
            }
            expanding = false;
            return this;
        }

        /**
         * The expanded playlist; null once cancelled.
         */
        Playlist toPlaylist() {
            if (cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(id, title);
            playlist.currentTrack = currentTrack;
            playlist.shuffle = shuffle;
            playlist.repeat = repeat;
            playlist.position = position;
            playlist.filesResId = filesResId;
            playlist.titlesResId = titlesResId;
            playlist.descriptionsResId = descriptionsResId;
            playlist.trackTypesResId = trackTypesResId;
            // addAll copies the references, so the expander and the new playlist share the same
            // AudioItem objects.
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isPending() {
            return pending;
        }

        boolean isExpanding() {
            return expanding;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }
}

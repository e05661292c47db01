/*
 * Runs the same checks against two playlist manager services,
 * Audioplayer_1590015513_63c7142126_PlaylistManager at index 0 and
 * Audioplayer_1590015513_3c991280b2_PlaylistManager at index 1. Their action names, static
 * playlist field and status method names differ, so the parallel arrays PRE, CLS, FIELD and CHECKS
 * hold each one's names by index m. setUp clears both static playlists and registers one receiver
 * for both managers' broadcasts, which records the action suffix plus any STATUS extra in got.
 * run() sets cur so the receiver strips the right prefix, clears got and runs the intent to
 * completion through Host; PlaylistStore and PlaylistExpander are also tested directly.
 */
package com.ralmevel.niskaapp;

import static com.ralmevel.niskaapp.Playlist.PlaylistStore.LoadState.CANCELLED;
import static com.ralmevel.niskaapp.PlaylistStatus.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.util.ReflectionHelpers.*;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ralmevel.niskaapp.Playlist.PlaylistExpander;
import com.ralmevel.niskaapp.Playlist.PlaylistStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action prefixes, indexed by m like CLS and FIELD.
     */
    private static final String[] PRE = {"com.ralmevel.niskaapp.Audioplayer_1590015513_63c7142126.PlaylistManager.",
            "com.ralmevel.niskaapp.Audioplayer_1590015513_3c991280b2.PlaylistManager."};
    private static final Class<?>[] CLS = {Audioplayer_1590015513_63c7142126_PlaylistManager.class,
            Audioplayer_1590015513_3c991280b2_PlaylistManager.class};
    private static final String[] FIELD = {"lastPlaylist", "currentPlaylist"};
    /**
     * Per manager: the method that reads the status, the loading check and the busy check;
     * isExpanding has the same name in both.
     */
    private static final String[][] CHECKS = {{"readStatus", "isLoadingOrExpanding", "isSavingOrExpanding"},
            {"getStatus", "isLoading", "isBusy"}};
    /**
     * Resource arrays for files, titles, descriptions and track types, in the order expand() pairs
     * them with extra names.
     */
    private static final int[] IDS = {R.array.playlist_files, R.array.playlist_titles,
            R.array.playlist_descriptions, R.array.playlist_track_types};
    private static final String X = "com.ralmevel.niskaapp.PlaylistManager.extra.";
    /**
     * The two sample() tracks as location|title|description|trackType; an empty field leaves
     * nothing between bars.
     */
    private static final List<String> TRACKS = asList("a|A|d|music", "b|B||");
    private final Context app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final List<String> got = new ArrayList<>();
    /**
     * Index of the manager whose broadcasts are expected, set by run() before each intent.
     */
    private int cur;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (int m = 0; m < 2; m++) {
            // The static playlists would otherwise carry over between tests.
            setPlaylist(m, null);
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(PRE[m] + "broadcast." + b);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(X + "STATUS");
                // The action minus this manager's broadcast prefix, plus the STATUS extra after a
                // space when present, e.g. "PLAYLIST_NOT_LOADED STALE".
                got.add(intent.getAction().replace(PRE[cur] + "broadcast.", "") + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    /** LOAD: a file however old loads FRESH; a missing, stale or unnamed file is reported. */
    @Test
    public void loadReadsAFileOrSaysWhyNot() throws Exception {
        new PlaylistStore(sample()).save(app, "p");
        try (RandomAccessFile file = new RandomAccessFile(app.getFileStreamPath("p"), "rw")) {
            // Rewrites the leading long as 1, which the loads below treat as a very old save: it
            // still loads with no max age but is STALE with 60000 ms.
            file.writeLong(1);
        }
        for (int m = 0; m < 2; m++) {
            assertEquals(asList("PLAYLIST_LOADED"), run(m, load(m, "p")));
            assertEquals(FRESH, status(m));
            assertEquals(TRACKS, tracks(playlist(m)));
            // LOAD also hands the very same playlist object to AudioService.
            assertSame(playlist(m), AudioService.loadedPlaylist);
            assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), run(m, load(m, "p").putExtra(X + "MAX_AGE_MILLISECS", 60000L)));
            assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(m, load(m, "none")));
            // An empty filename is reported as an error, not as NOT_FOUND.
            assertEquals(asList("ERROR ERROR_LOADING"), run(m, load(m, "")));
        }
    }

    /** EXPAND: the shallow playlist gets the arrays' tracks, goes to AudioService, then is saved; none to expand is an error. */
    @Test
    public void expandBuildsTracksFromArraysAndSaves() throws Exception {
        List<String> want = new ArrayList<>();
        // Three expected tracks, each the i-th entries of the four arrays joined by bars with the
        // leading bar dropped.
        for (int i = 0; i < 3; i++) {
            String track = "";
            for (int id : IDS) {
                track += "|" + app.getResources().getStringArray(id)[i];
            }
            want.add(track.substring(1));
        }
        for (int m = 0; m < 2; m++) {
            Playlist shallow = new Playlist("pre", "Predefined");
            setPlaylist(m, shallow);
            // With SAVE_AFTER_EXPANDING, the save under FILENAME follows in the same job, giving
            // two broadcasts in that order.
            assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(m, expand(m)
                    .putExtra(X + "SAVE_AFTER_EXPANDING", true).putExtra(X + "FILENAME", "e" + m)));
            assertEquals(SAVED, status(m));
            assertSame(playlist(m), AudioService.expandedPlaylist);
            assertEquals(want, tracks(playlist(m)));
            assertEquals(want, tracks(read("e" + m)));
            setPlaylist(m, null);
            // With no shallow playlist left to fill, EXPAND reports ERROR_EXPANDING.
            assertEquals(asList("ERROR ERROR_EXPANDING"), run(m, expand(m)));
        }
    }

    /** SAVE: the last playlist is written and reads back; no playlist or no name is ERROR_SAVING. */
    @Test
    public void saveWritesTheLastPlaylist() throws Exception {
        for (int m = 0; m < 2; m++) {
            setPlaylist(m, sample());
            assertEquals(asList("PLAYLIST_SAVED"), run(m, in(m, "SAVE").putExtra(X + "FILENAME", "s" + m)));
            assertEquals(SAVED, status(m));
            assertEquals(TRACKS, tracks(read("s" + m)));
            // Same playlist but no FILENAME extra, so saving fails.
            assertEquals(asList("ERROR ERROR_SAVING"), run(m, in(m, "SAVE")));
            setPlaylist(m, null);
            assertEquals(asList("ERROR ERROR_SAVING"), run(m, in(m, "SAVE").putExtra(X + "FILENAME", "s")));
        }
    }

    /** CANCEL: a later LOAD or EXPAND on that service reports cancellation instead of its result. */
    @Test
    public void cancelStopsLoadAndExpand() throws Exception {
        new PlaylistStore(sample()).save(app, "p");
        for (int m = 0; m < 2; m++) {
            Playlist shallow = new Playlist("pre", "Predefined");
            setPlaylist(m, shallow);
            // CANCEL is only queued; the LOAD run next awaits the worker, which handles CANCEL
            // first, and the cancellation still holds for the EXPAND after it.
            host.start(in(m, "CANCEL"));
            assertEquals(asList("ERROR CANCELLED_LOADING"), run(m, load(m, "p")));
            assertEquals(asList("ERROR CANCELLED_EXPANDING"), run(m, expand(m)));
            assertEquals(CANCELLED_EXPANDING, status(m));
            // A cancelled expand leaves the shallow playlist in place.
            assertSame(shallow, playlist(m));
        }
    }

    /** Status checks answer from the status each manager stored. */
    @Test
    public void statusChecksReadTheStoredStatus() {
        assertEquals(UNKNOWN, status(0));
        assertEquals(UNKNOWN, status(1));
        // CANCEL is sent only to create the two service instances whose private setStatus is then
        // called.
        Service[] services = {host.start(in(0, "CANCEL")), host.start(in(1, "CANCEL"))};
        PlaylistStatus[] all = values();
        for (int i = 0; i < all.length; i++) {
            for (int m = 0; m < 2; m++) {
                // Offsetting by m gives the two managers different statuses at once, so each check
                // must read its own manager's stored status.
                callInstanceMethod(services[m], "setStatus", ClassParameter.from(PlaylistStatus.class, all[(i + m) % all.length]));
            }
            for (int m = 0; m < 2; m++) {
                PlaylistStatus s = all[(i + m) % all.length];
                assertEquals(s, status(m));
                // The loading check holds for LOADING and EXPANDING; the busy check below holds
                // for SAVING and EXPANDING.
                assertEquals(s == LOADING || s == EXPANDING, ask(m, CHECKS[m][1]));
                assertEquals(s == EXPANDING, ask(m, "isExpanding"));
                assertEquals(s == SAVING || s == EXPANDING, ask(m, CHECKS[m][2]));
            }
        }
    }

    /** PlaylistStore: a read cancelled before or while it runs gives no playlist. */
    @Test
    public void storeGivesNoPlaylistWhenCancelled() throws Exception {
        new PlaylistStore(sample()).save(app, "p");
        PlaylistStore before = new PlaylistStore();
        // Cancelled before the read starts.
        before.loadState = CANCELLED;
        before.load(app, "p");
        assertNull(before.createPlaylist(app));
        PlaylistStore during = new PlaylistStore();
        // The wrapper sets CANCELLED as the file is opened, so the cancel lands during the read.
        during.load(new ContextWrapper(app) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                during.loadState = CANCELLED;
                return super.openFileInput(name);
            }
        }, "p");
        assertNull(during.createPlaylist(app));
    }

    /** PlaylistExpander: entries missing from shorter arrays are empty; cancelled, it gives no playlist. */
    @Test
    public void expanderFillsGapsAndStopsWhenCancelled() {
        String[] files = {"a", "b"};
        // Titles has one entry, descriptions none and types one, so a lacks only a description and
        // b has only its location.
        assertEquals(asList("a|A||t", "b|||"), tracks(new PlaylistExpander("x", "X")
                .expand(files, new String[]{"A"}, new String[0], new String[]{"t"}).toPlaylist()));
        PlaylistExpander expander = new PlaylistExpander("x", "X");
        // Cancelled before expand runs, so toPlaylist gives null.
        expander.cancel();
        assertNull(expander.expand(files, files, files, files).toPlaylist());
    }

    /**
     * Returns the live got list, which the next run clears, so compare it before running again.
     */
    private List<String> run(int m, Intent intent) {
        cur = m;
        got.clear();
        Host.awaitWorker(host.start(intent));
        return got;
    }

    /**
     * Explicit intent: the action carries this manager's prefix and the component is its class.
     */
    private Intent in(int m, String action) {
        return new Intent(PRE[m] + "action." + action, null, app, CLS[m]);
    }

    /**
     * Each manager builds its own LOAD intent through its static createLoadIntent.
     */
    private Intent load(int m, String name) {
        return m == 0 ? Audioplayer_1590015513_63c7142126_PlaylistManager.createLoadIntent(app, name)
                : Audioplayer_1590015513_3c991280b2_PlaylistManager.createLoadIntent(app, name);
    }

    private Intent expand(int m) {
        Intent intent = in(m, "EXPAND");
        for (int k = 0; k < 4; k++) {
            // Puts FILES_RES_ID through TRACK_TYPES_RES_ID, each with the matching IDS entry.
            intent.putExtra(X + new String[]{"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}[k] + "_RES_ID", IDS[k]);
        }
        return intent;
    }

    private PlaylistStatus status(int m) {
        return ask(m, CHECKS[m][0]);
    }

    /**
     * The status methods are static and take a ContextWrapper, so they are called by reflection
     * with the application context.
     */
    private <T> T ask(int m, String method) {
        return callStaticMethod(CLS[m], method, ClassParameter.from(ContextWrapper.class, app));
    }

    /**
     * Reads this manager's static playlist field by reflection, since its name differs per
     * manager.
     */
    private static Playlist playlist(int m) {
        return getStaticField(CLS[m], FIELD[m]);
    }

    private static void setPlaylist(int m, Playlist playlist) {
        setStaticField(CLS[m], FIELD[m], playlist);
    }

    private static Playlist sample() {
        Playlist playlist = new Playlist("mine", "Mine");
        playlist.tracks.add(new AudioItem("a", "A", "d", "music"));
        playlist.tracks.add(new AudioItem("b", "B", "", ""));
        return playlist;
    }

    /**
     * Reads a saved file back through PlaylistStore in two steps, load then createPlaylist.
     */
    private Playlist read(String name) throws Exception {
        PlaylistStore store = new PlaylistStore();
        store.load(app, name);
        return store.createPlaylist(app);
    }

    /**
     * Flattens each track to location|title|description|trackType so whole playlists compare as
     * lists of strings.
     */
    private static List<String> tracks(Playlist playlist) {
        List<String> result = new ArrayList<>();
        for (AudioItem track : playlist.tracks) {
            result.add(track.location + "|" + track.title + "|" + track.description + "|" + track.trackType);
        }
        return result;
    }
}

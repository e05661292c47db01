/*
 * Launches the Audioplayer_1590015513_63c7142126 activity under Robolectric and checks its track
 * list. On a first start it shows the predefined playlist and on later starts a saved playlist
 * file; a click shows the track info dialog or an error toast, and the grid's column count is
 * checked on phone and tablet screens. launch() builds the activity, runs the services it started
 * through Host until none remain, and lays the list out at 480 by 800 so its child views exist.
 * savePlaylist writes the activity's playlist file before launch so the activity finds it.
 */
package com.ralmevel.niskaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Host host = new Host();
    private final Context context = RuntimeEnvironment.getApplication();

    private Audioplayer_1590015513_63c7142126 launch() {
        Audioplayer_1590015513_63c7142126 activity =
                Robolectric.buildActivity(Audioplayer_1590015513_63c7142126.class).setup().get();
        // The playlist is loaded or expanded by services, so running them fills the list before
        // layout.
        host.runServices();
        RecyclerView list = activity.findViewById(R.id.track_list);
        // A RecyclerView creates no child views until measured and laid out; the fixed size gives
        // text() and clicks their children.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return activity;
    }

    /**
     * Reads the laid-out child at this index, which matches the adapter position only while the
     * list sits at its top.
     */
    private static String text(RecyclerView list, int position) {
        return ((TextView) list.getChildAt(position)).getText().toString();
    }

    /**
     * Saved under the activity's PLAYLIST_FILENAME, which a later launch reads instead of building
     * the predefined playlist.
     */
    private void savePlaylist(AudioItem... tracks) throws IOException {
        Playlist playlist = new Playlist("saved", "Saved");
        for (AudioItem track : tracks) {
            playlist.tracks.add(track);
        }
        new Playlist.PlaylistStore(playlist).save(context, Audioplayer_1590015513_63c7142126.PLAYLIST_FILENAME);
    }

    /** First start: the predefined playlist is expanded, listed, saved; a phone keeps two columns. */
    @Test
    public void firstStartListsAndSavesThePredefinedPlaylist() {
        RecyclerView list = launch().findViewById(R.id.track_list);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Opening", text(list, 0));
        assertEquals("Finale", text(list, 2));
        assertTrue(context.getFileStreamPath(Audioplayer_1590015513_63c7142126.PLAYLIST_FILENAME).exists());
        // Default qualifiers give a phone-sized screen, where the grid keeps two columns.
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    /** A later start lists the tracks of the saved file. */
    @Test
    public void laterStartListsTheSavedPlaylist() throws IOException {
        savePlaylist(new AudioItem("/nowhere.mp3", "Saved track", "", ""));
        RecyclerView list = launch().findViewById(R.id.track_list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Saved track", text(list, 0));
    }

    private Dialog showInfo(Audioplayer_1590015513_63c7142126 activity, int position) {
        RecyclerView list = activity.findViewById(R.id.track_list);
        list.getChildAt(position).performClick();
        // Delivers main-thread posts until the activity flags the dialog as shown or a toast
        // appears.
        Host.await(() -> activity.trackInfoShown || ShadowToast.getTextOfLatestToast() != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String info(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Track info of a file with metadata shows its tags; a remote track only its title and location. */
    @Test
    public void trackInfoShowsMetadataWhereThereIsSome() throws IOException {
        File audio = folder.newFile("song.mp3");
        // The shadow returns these tags for this path only; the remote track gets none.
        ShadowMediaMetadataRetriever.addMetadata(audio.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Niska");
        ShadowMediaMetadataRetriever.addMetadata(audio.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(audio.getPath(), MediaMetadataRetriever.METADATA_KEY_GENRE, "Rap");
        savePlaylist(new AudioItem(audio.getPath(), "Song", "", ""),
                new AudioItem("https://audio.example.org/remote.mp3", "Remote", "", ""));
        Audioplayer_1590015513_63c7142126 activity = launch();

        Dialog dialog = showInfo(activity, 0);
        assertTrue(dialog.isShowing());
        assertEquals("Title: Song", info(dialog, R.id.info_title));
        assertEquals("Artist: Niska", info(dialog, R.id.info_artist));
        assertEquals("Album: Album", info(dialog, R.id.info_album));
        assertEquals("Genre: Rap", info(dialog, R.id.info_genre));
        assertEquals("Location: " + audio.getPath(), info(dialog, R.id.info_location));

        // Reset so the next wait does not pass at once on the first dialog's flag.
        activity.trackInfoShown = false;
        dialog = showInfo(activity, 1);
        assertEquals("Title: Remote", info(dialog, R.id.info_title));
        // With no metadata, each tag label is followed by an empty value.
        assertEquals("Artist: ", info(dialog, R.id.info_artist));
        assertEquals("Genre: ", info(dialog, R.id.info_genre));
        assertEquals("Location: https://audio.example.org/remote.mp3", info(dialog, R.id.info_location));
    }

    /** A track that can't be resolved shows unable_to_get_track_info and no track info dialog. */
    @Test
    public void unresolvableTrackShowsTheErrorMessage() throws IOException {
        // A path in the temporary folder that was never created.
        savePlaylist(new AudioItem(new File(folder.getRoot(), "gone.mp3").getPath(), "Gone", "", ""));
        Audioplayer_1590015513_63c7142126 activity = launch();
        showInfo(activity, 0);
        assertEquals(context.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.trackInfoShown);
        assertTrue(activity.trackErrorMessage.contains("gone.mp3"));
        // The shown-dialog count stays at one, so the failed lookup added no track info dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    /** On a tablet-wide screen the grid takes more columns than it was given, and as many again once reattached. */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-xhdpi")
    public void tabletGridTakesMoreColumns() {
        Audioplayer_1590015513_63c7142126 activity = launch();
        RecyclerView list = activity.findViewById(R.id.track_list);
        // Lets the posts queued by the first layout run, so the span count is adjusted.
        Host.idleMain();
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        list.requestLayout(); // back to the window's width, which launch() narrowed
        Host.idleMain();
        ViewGroup parent = (ViewGroup) list.getParent();
        // Detaching and reattaching the list must leave the span count at four.
        parent.removeView(list);
        parent.addView(list);
        Host.idleMain();
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }
}

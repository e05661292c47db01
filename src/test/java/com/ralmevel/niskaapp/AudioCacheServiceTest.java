/*
 * Robolectric tests for the per-item side of AudioCacheService: lookups and updates through the
 * binder's controller, deleting cached files by intent or deleteItem, evicting the least recently
 * used entry past capacity, and merging maps. setUp moves tmpdir to a temporary folder, clears the
 * static cacheMaps and gathers DELETED, ERROR and STATUS_CHANGE broadcasts into got. Files are
 * created by cached() at the path the controller gives, so that deletions can be checked on disk.
 */
package com.ralmevel.niskaapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.ralmevel.niskaapp.";
    private static final String K = "http://h/a.mp3", K2 = "http://h/b.mp3", K3 = "http://h/c.mp3";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Host host = new Host();
    private List<Intent> got;
    private String tmpdir;
    private Context context;
    private AudioCacheController c;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        tmpdir = System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        context = RuntimeEnvironment.getApplication();
        got = Host.record(P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.ERROR", P + "AudioCache.broadcast.STATUS_CHANGE");
        AudioCacheService service = host.start(new Intent(context, AudioCacheService.class)
                .setAction(P + "AudioCache.action.START"));
        c = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /** Controller: items are queried and set through the binder, and status changes are broadcast. */
    @Test
    public void controllerQueriesAndSetsItems() {
        assertFalse(c.hasItem(K));
        // An unknown key gives an item with an empty file name and is still not added by the
        // lookup.
        assertEquals("", c.getItem(K).file);
        String file = c.getItemFile(K);
        c.markItemSaved(K, true);
        assertTrue(c.hasItem(K) && c.isCached(K));
        // The name ends with "_" plus the last path segment of K, and getItemFile returns the same
        // name before and after the entry is saved.
        assertTrue(file.endsWith("_a.mp3"));
        assertEquals(file, c.getItemFile(K));
        // The cache directory is "audio" under tmpdir, which is why setUp moves tmpdir.
        assertEquals(new File(tmp.getRoot(), "audio").getPath(), c.getCacheDirectory());
        assertEquals(new File(c.getCacheDirectory(), file).getPath(), c.getItemPath(K));
        c.setProgress(K, 40);
        assertEquals(40, c.getItem(K).progress);
        c.setProgressAndStatus(K, 70, CacheItem.Status.DOWNLOADING);
        // setItemStatus changes only the status, so the progress of 70 set just before stays.
        c.setItemStatus(K, CacheItem.Status.DOWNLOADED);
        assertEquals(70, c.getItem(K).progress);
        assertEquals(CacheItem.Status.DOWNLOADED, c.getItem(K).status);
        // Broadcasts arrive through the main looper. Exactly two STATUS_CHANGE broadcasts are
        // expected, one from setProgressAndStatus and one from setItemStatus; markItemSaved and
        // setProgress send none.
        Host.idleMain();
        List<Intent> sent = sent("STATUS_CHANGE");
        assertEquals(2, sent.size());
        assertEquals("DOWNLOADED", sent.get(1).getStringExtra(P + "extra.STATUS"));
        assertEquals(K, sent.get(1).getStringExtra(P + "extra.FILE"));
    }

    /** Delete: the DELETE intent removes a cached item's file and broadcasts DELETED. */
    @Test
    public void deleteIntentRemovesCachedFile() throws IOException {
        File file = cached(K);
        host.start(new Intent(context, AudioCacheService.class).setAction(P + "AudioCache.action.DELETE")
                .putExtra(P + "extra.FROM_URI", K));
        // The delete runs off the main thread, so the test waits for DELETED before checking the
        // file.
        Host.await(() -> !sent("DELETED").isEmpty());
        assertFalse(file.exists() || c.isCached(K));
        Intent deleted = sent("DELETED").get(0);
        assertEquals(K, deleted.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(P + "extra.TO_PATH"));
    }

    /** Delete: a failed delete broadcasts ERROR; an uncached or empty key, or no network, deletes nothing. */
    @Test
    public void deleteReportsFailureAndRefuses() throws IOException {
        c.markItemSaved(K2, true);
        // A directory with a child sits at K2's item path, so deleting it fails. deleteItem still
        // returns true, and the failure comes back as ERROR with the path in its message and K2 as
        // FILE, while the entry stays cached.
        File dir = new File(c.getItemPath(K2));
        assertTrue(new File(dir, "x").mkdirs());
        assertTrue(c.deleteItem(K2));
        Host.await(() -> !got.isEmpty());
        assertEquals(context.getString(R.string.unable_to_delete_file, dir.getPath()),
                got.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(K2, got.get(0).getStringExtra(P + "extra.FILE"));
        assertTrue(dir.exists() && c.isCached(K2));

        File file = cached(K);
        // Three refusals follow: K3 has a file on disk but no entry, the empty key, and K with no
        // active network. Each returns false, leaves files and entries alone, and adds nothing to
        // the single ERROR.
        File loose = new File(c.getItemPath(K3));
        assertTrue(loose.createNewFile());
        assertFalse(c.deleteItem(K3));
        assertFalse(c.deleteItem(""));
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertFalse(c.deleteItem(K));
        Host.idleMain();
        assertTrue(file.exists() && loose.exists() && c.isCached(K));
        assertEquals(1, got.size());
    }

    /** Capacity: past 1024 entries the least recently used one is dropped, its file deleted, DELETED sent. */
    @Test
    public void pastCapacityLeastRecentlyUsedIsDeleted() throws IOException {
        // K and K2 are the two oldest entries, and getItem(K) makes K recent. Keys 2 to 1024 add
        // 1023 more, for 1025 in all, so exactly one entry, K2, goes past the 1024 capacity.
        File kept = cached(K);
        File dropped = cached(K2);
        c.getItem(K);
        for (int i = 2; i < 1025; i++) {
            c.markItemSaved("http://h/" + i, true);
        }
        assertTrue(c.hasItem(K) && kept.exists());
        assertFalse(c.hasItem(K2) || dropped.exists());
        Host.idleMain();
        assertEquals(1, got.size());
        assertEquals(K2, sent("DELETED").get(0).getStringExtra(P + "extra.FROM_URI"));
        assertEquals(dropped.getPath(), got.get(0).getStringExtra(P + "extra.TO_PATH"));
    }

    /** mergeFrom keeps this map's saved entry and takes the other's where this one is unsaved or absent. */
    @Test
    public void mergeKeepsSavedEntries() {
        // K is saved here and ERROR in other, so this entry is kept and its status stays READY. K2
        // only has an ERROR status here, so other's saved entry replaces it, and K3, found only in
        // other, is added.
        AudioCacheMap map = new AudioCacheMap(1024, null);
        AudioCacheMap other = new AudioCacheMap(1024, null);
        map.setSaved(K, true);
        map.setStatus(K2, CacheItem.Status.ERROR);
        other.setStatus(K, CacheItem.Status.ERROR);
        other.setSaved(K2, true);
        other.setSaved(K3, true);
        map.mergeFrom(other);
        assertEquals(CacheItem.Status.READY, map.getStatus(K));
        assertTrue(map.isCached(K) && map.isCached(K2) && map.isCached(K3));
    }

    /**
     * Marks the key saved, then creates an empty file at its item path, making the cache directory
     * first.
     */
    private File cached(String key) throws IOException {
        c.markItemSaved(key, true);
        File file = new File(c.getItemPath(key));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    private List<Intent> sent(String action) {
        return got.stream().filter(i -> i.getAction().endsWith("." + action)).collect(Collectors.toList());
    }
}

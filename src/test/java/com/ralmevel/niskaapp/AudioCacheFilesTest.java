/*
 * Robolectric tests for how the audio cache saves, loads, switches and merges its map files. They
 * drive AudioCacheService by intent and use the AudioCacheController that its binder returns.
 * setUp points java.io.tmpdir at a temporary folder, clears the static cacheMaps and starts the
 * service with START, so each test begins with an empty cache. Map files are written with
 * AudioCacheMap directly and read back with AudioCacheMap.load, so the assertions check what is on
 * disk as well as what the controller reports.
 */
package com.ralmevel.niskaapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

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
public class AudioCacheFilesTest {
    private static final String P = "com.ralmevel.niskaapp.";
    /**
     * Three distinct keys, so that tests can tell which file each cached entry came from.
     */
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
        // setProperty returns the previous value, which tearDown puts back.
        tmpdir = System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
        // cacheMaps is static, so without this a map from an earlier test would carry into this
        // one.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        context = RuntimeEnvironment.getApplication();
        // Only SAVED, LOADED and ERROR broadcasts are gathered; sent() picks one action out of
        // them by suffix.
        got = Host.record(P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.LOADED", P + "AudioCache.broadcast.ERROR");
        AudioCacheService service = start("START", null, false);
        c = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /** Save: SAVED is broadcast and the file, named or current, loads back whole; unchanged ONLY_IF_CHANGED writes nothing. */
    @Test
    public void saveWritesCacheFile() throws IOException {
        // K is saved while K2 only has an ERROR status. The file named one must keep both: K
        // cached under the same file name, and K2 present but not cached, with its status.
        c.markItemSaved(K, true);
        c.setItemStatus(K2, CacheItem.Status.ERROR);
        start("SAVE_CACHE", "one", false);
        assertEquals("one", sent("SAVED").get(0).getStringExtra(P + "extra.FILENAME"));
        AudioCacheMap map = AudioCacheMap.load(context, "one");
        assertTrue(map.isCached(K) && map.hasItem(K2));
        assertEquals(c.getItemFile(K), map.getItem(K).file);
        assertFalse(map.isCached(K2));
        assertEquals(CacheItem.Status.ERROR, map.getStatus(K2));

        c.setCurrentFile("one");
        File file = context.getFileStreamPath("one");
        assertTrue(file.delete());
        // Nothing has changed since the last save, so with ONLY_IF_CHANGED the deleted file is
        // expected to stay gone. The next save without the flag writes the current file again,
        // giving two SAVED broadcasts in all.
        start("SAVE_CACHE", null, true);
        assertFalse(file.exists());
        start("SAVE_CACHE", null, false);
        assertTrue(AudioCacheMap.load(context, "one").isCached(K));
        assertEquals(2, sent("SAVED").size());
    }

    /** Load: LOAD_CACHE reads the current file again, by its name or none; a missing file gives ERROR. */
    @Test
    public void loadReadsCurrentFileAgain() throws IOException {
        // The file holds K, then K2, then K3 across three loads. All three staying cached means a
        // reload adds to the map rather than replacing it, and there are three LOADED broadcasts:
        // one from setCurrentFile and one from each LOAD_CACHE.
        write("cur", K);
        c.setCurrentFile("cur");
        host.runServices();
        write("cur", K2);
        start("LOAD_CACHE", "cur", false);
        write("cur", K3);
        start("LOAD_CACHE", null, false);
        assertTrue(c.isCached(K) && c.isCached(K2) && c.isCached(K3));
        assertEquals(3, sent("LOADED").size());
        assertTrue(sent("ERROR").isEmpty());
        // A name with no file behind it gives the single ERROR.
        start("LOAD_CACHE", "gone", false);
        assertEquals(1, sent("ERROR").size());
    }

    /** setCurrentFile: the first file keeps the entries so far; the old map is saved under its name and the new file loaded. */
    @Test
    public void switchingFileSavesOldAndLoadsNew() throws IOException {
        write("b", K2);
        // K3 is saved before any current file is set and must survive setting a; K, added while a
        // is current, must be written to a and be gone once b is loaded.
        c.markItemSaved(K3, true);
        c.setCurrentFile("a");
        c.markItemSaved(K, true);
        host.runServices();
        assertTrue(c.isCached(K3));
        c.setCurrentFile("b");
        host.runServices();
        assertTrue(c.isCached(K2));
        assertFalse(c.hasItem(K));
        assertTrue(AudioCacheMap.load(context, "a").isCached(K));
        assertEquals("a", sent("SAVED").get(0).getStringExtra(P + "extra.FILENAME"));
        assertEquals("b", sent("LOADED").get(0).getStringExtra(P + "extra.FILENAME"));
    }

    /** mergeAndDelete: the file's entries join the current map and it is removed; a name not found is not tried again. */
    @Test
    public void mergeAndDeleteJoinsAndRemovesFile() throws IOException {
        write("cur", K);
        write("other", K2);
        c.setCurrentFile("cur");
        host.runServices();
        c.mergeAndDelete("other");
        host.runServices();
        File file = context.getFileStreamPath("other");
        // The delete is awaited because it finishes off the main thread.
        Host.await(() -> !file.exists());
        assertTrue(c.isCached(K) && c.isCached(K2));
        // Index 1, because loading cur sent the first LOADED.
        assertEquals("other", sent("LOADED").get(1).getStringExtra(P + "extra.FILENAME"));
        // The first merge of a missing name runs a service. The second must start none, so the
        // name is remembered as not found.
        c.mergeAndDelete("none");
        host.runServices();
        c.mergeAndDelete("none");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /**
     * Starts the service with the given action and then runs the queued services, so each call's
     * effects are in place before the next assertion.
     */
    private AudioCacheService start(String action, String filename, boolean onlyIfChanged) {
        Intent intent = new Intent(context, AudioCacheService.class).setAction(P + "AudioCache.action." + action)
                .putExtra(P + "extra.ONLY_IF_CHANGED", onlyIfChanged);
        if (filename != null) {
            intent.putExtra(P + "extra.FILENAME", filename);
        }
        AudioCacheService service = host.start(intent);
        host.runServices();
        return service;
    }

    private void write(String name, String key) throws IOException {
        // Writes a map file under name that holds the single saved key.
        AudioCacheMap map = new AudioCacheMap(1024, null);
        map.setSaved(key, true);
        map.save(context, name);
    }

    private List<Intent> sent(String action) {
        return got.stream().filter(i -> i.getAction().endsWith("." + action)).collect(Collectors.toList());
    }
}

/*
 * Drives AudioCacheService and the FileDownloader it starts against an HTTP server on the loopback
 * address, then checks the cached file, the item status, the local broadcasts and the foreground
 * notification. setUp points java.io.tmpdir at a temporary folder and clears the service's static
 * cacheMaps. It also starts the server and registers one receiver that keeps each AudioCache
 * action's suffix in actions and snapshots the download notification on each PROGRESS broadcast.
 * Tests send intents through Host, which routes them to one service instance per class and runs
 * workers until no started service is left; tearDown frees a blocked response and restores the
 * temp directory.
 */
package com.ralmevel.niskaapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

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
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Package prefix shared by every action and extra name the tests send or listen for.
     */
    private static final String P = "com.ralmevel.niskaapp.";
    /**
     * Response payload; the tests compare the cached bytes against it and expect its length, 5000,
     * as the progress maximum.
     */
    private static final byte[] BODY = new byte[5000];
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> actions = new ArrayList<>();
    /**
     * Counted down by the /slow handler once its first copy of BODY is flushed, so the cancel test
     * knows the transfer is under way.
     */
    private final CountDownLatch sent = new CountDownLatch(1);
    /**
     * Holds the /slow handler before its second copy until the test or tearDown counts it down;
     * the handler stops waiting after ten seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Snapshot of the download notification taken on the latest PROGRESS broadcast.
     */
    private Notification progress;
    private AudioCacheService service;
    private HttpServer server;
    private String tmp;

    @Before
    public void setUp() throws IOException {
        // setProperty returns the previous value, kept here so tearDown can put it back; the
        // service's files then land in this test's folder.
        tmp = System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
        // A static field would otherwise carry cache maps over from an earlier test.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pooled executor lets the /slow handler block without holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Paths ending in .html are served as HTML and all others as audio, so one test can
            // see HTML rejected.
            ex.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // /fail answers 500; only /song.mp3 declares a length of 5000, and the others pass 0,
            // which this server sends as a chunked body of no declared length.
            ex.sendResponseHeaders(path.equals("/fail") ? 500 : 200, path.equals("/song.mp3") ? BODY.length : 0);
            OutputStream out = ex.getResponseBody();
            out.write(BODY);
            // /slow sends one copy, signals sent, waits for release, then sends a second copy, so
            // a download can be cancelled mid-stream.
            if (path.equals("/slow")) {
                out.flush();
                sent.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                out.write(BODY);
            }
            // /cut throws before ex.close(), so the chunked response never ends properly.
            if (path.equals("/cut")) {
                throw new IOException("cut");
            }
            ex.close();
        });
        server.start();
        // One filter covers the downloader's PROGRESS action and the four AudioCache result
        // actions.
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // START goes first so the test holds the service instance that the later DOWNLOAD intents
        // reach through the same Host.
        service = host.start(new Intent(P + "AudioCache.action.START").setClass(app, AudioCacheService.class));
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().endsWith("PROGRESS")) {
                    progress = shadowOf(app.getSystemService(NotificationManager.class))
                            .getNotification(R.id.audio_download_notification);
                } else {
                    // Drops the prefix plus the 21 characters of "AudioCache.broadcast.", leaving
                    // e.g. DOWNLOADED.
                    actions.add(intent.getAction().substring(P.length() + 21));
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Lets a /slow handler that is still waiting finish before the server stops.
        release.countDown();
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmp);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Only delivers the DOWNLOAD intent; no worker runs until the test asks for it.
     */
    private void download(String key) {
        host.start(new Intent(P + "AudioCache.action.DOWNLOAD").setClass(app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", key));
    }

    /** Download job: file, status, broadcasts, notification with progress, autoplay; then ALREADY_IN_CACHE. */
    @Test
    public void downloadStoresTheFileAndReportsIt() throws Exception {
        String key = url("/song.mp3");
        Intent play = new Intent("play");
        host.start(new Intent(P + "AudioCache.action.DOWNLOAD")
                .setClass(app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", key)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, play, PendingIntent.FLAG_IMMUTABLE)));
        // Right after the DOWNLOAD intent, before any worker has run, the service is already in
        // the foreground with the downloading title.
        assertEquals(app.getString(R.string.status_downloading),
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
        assertFalse(shadowOf(service).isForegroundStopped());
        // Runs the downloader the service started and anything it starts in turn, then the main
        // looper.
        host.runServices();
        File file = new File(service.getItemPath(key));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(key));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(key).status);
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), actions);
        // The last progress notification names the file and shows 5000 of 5000.
        assertEquals(file.getName(), shadowOf(progress).getContentText());
        assertEquals(BODY.length, shadowOf(progress).getMax());
        assertEquals(BODY.length, shadowOf(progress).getProgress());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The autoplay PendingIntent fired as a broadcast once the download ended.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A second request for a cached key starts no transfer: it adds only ALREADY_IN_CACHE and
        // sets the item to READY.
        download(key);
        Host.idleMain();
        assertEquals("ALREADY_IN_CACHE", actions.get(2));
        assertEquals(CacheItem.Status.READY, service.getItem(key).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** Rule: the foreground notification stays until the last of two downloads ends. */
    @Test
    public void foregroundLastsUntilTheLastDownloadEnds() {
        download(url("/song.mp3"));
        download(url("/song.mp3?2"));
        // Only the first queued downloader intent is run, so the second download is still pending
        // when foreground is checked.
        Host.awaitWorker(host.start(shadowOf(app).getNextStartedService()));
        assertFalse(shadowOf(service).isForegroundStopped());
        host.runServices();
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "DOWNLOADING", "DOWNLOADED"), actions);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** Rule: HTML, a server error and a broken body end in ERROR and leave no file; offline starts nothing. */
    @Test
    public void failedDownloadsReportAnErrorAndLeaveNoFile() {
        // Each path fails its own way: wrong content type, HTTP 500, and a body that breaks off.
        for (String path : new String[] {"/page.html", "/fail", "/cut"}) {
            actions.clear();
            String key = url(path);
            download(key);
            host.runServices();
            assertEquals(path, Arrays.asList("DOWNLOADING", "ERROR"), actions);
            assertEquals(CacheItem.Status.ERROR, service.getItem(key).status);
            assertFalse(new File(service.getItemPath(key)).exists());
            // Neither the final file nor its .part working file may be left behind.
            assertFalse(new File(service.getItemPath(key) + ".part").exists());
            assertTrue(shadowOf(service).isForegroundStopped());
        }
        // With no active network, the DOWNLOAD intent starts no downloader at all.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        download(url("/song.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** Cancel job: a running download stops, turns CANCELLED and leaves no file. */
    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String key = url("/slow");
        download(key);
        // Started but not awaited, so its worker stays blocked inside the /slow response.
        FileDownloader downloader = host.start(shadowOf(app).getNextStartedService());
        // Waits until the first copy has reached the client, so the cancel hits a running
        // transfer.
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        service.cancelDownload(key);
        // cancelDownload starts a service intent of its own, delivered while the /slow body is
        // still open.
        host.start(shadowOf(app).getNextStartedService());
        // Only now may the handler finish; awaiting the worker then shows the cancel took effect.
        release.countDown();
        Host.awaitWorker(downloader);
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(key).status);
        assertFalse(new File(service.getItemPath(key)).exists());
        assertFalse(new File(service.getItemPath(key) + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** setCurrentFile job: a download that ends after the switch is recorded in the file it began for. */
    @Test
    public void downloadEndingAfterFileSwitchUpdatesItsFile() throws Exception {
        String key = url("/song.mp3");
        // Switching to b before the worker runs checks that the result still goes to the map for
        // a.
        service.setCurrentFile("a");
        download(key);
        service.setCurrentFile("b");
        host.runServices();
        // Reads the map for a directly, since the service is now on b.
        AudioCacheMap a = AudioCacheMap.load(app, "a");
        assertTrue(a.isCached(key));
        assertEquals(CacheItem.Status.DOWNLOADED, a.getStatus(key));
        assertTrue(actions.contains("DOWNLOADED"));
        assertTrue(new File(service.getItemPath(key)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}

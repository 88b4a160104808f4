/*
 * Runs AudioCacheService together with the services it starts, against a local HTTP server,
 * through the shared Host. The service starts other services through the platform; Robolectric
 * queues those intents, and Host.runStarted delivers each one in turn until none is left. The
 * tests check downloaded files, item states, foreground and autoplay handling, and the broadcasts
 * sent. They also cover saving the cache, loading it into a new instance, merging another cache
 * file, and a download that finishes after a different cache has been started.
 */
package did.chicapps.christomlin;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static did.chicapps.christomlin.CacheItem.ItemStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The downloader, saver, loader and updater, started by AudioCacheService as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheServicesTest {
    static final String P = "did.chicapps.christomlin.";
    static final String BROADCAST = P + "AudioCache.broadcast.";
    HttpServer server;
    String base;
    Host host;
    AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each file serves its own path, as audio unless it ends in .html.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Because the body is the request path itself, a downloaded file's content can be
            // checked against its own path.
            byte[] body = path.getBytes();
            // Only .html paths get text/html, which the test expects the downloader to reject.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Sends a fixed length equal to the body, so the client reads exactly the path's
            // bytes.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        this.server.start();
        this.base = "http://127.0.0.1:" + this.server.getAddress().getPort();
        this.host = new Host(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR",
                BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "STATUS_CHANGE");
    }

    @After
    public void tearDown() {
        this.host.stopAll();
        // Stops at once (no delay) after the services are destroyed.
        this.server.stop(0);
    }

    Intent action(String name) {
        return new Intent(P + "AudioCache.action." + name, null, this.host.app, AudioCacheService.class);
    }

    AudioCacheService start(String filename) throws Exception {
        // The FILENAME extra selects the cache that the service saves to and registers under.
        return this.host.start(action("START").putExtra(P + "extra.FILENAME", filename));
    }

    Intent download(String file) {
        return action("DOWNLOAD").putExtra(P + "extra.FROM_URI", this.base + file);
    }

    String file(String path) throws Exception {
        // Reads with the default charset, which round-trips the plain ASCII paths served here.
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void downloadStoresFilesAndSavesTheCache() throws Exception {
        this.service = start("download.cache");
        // FLAG_IMMUTABLE keeps the wrapped autoplay intent from being altered by whoever fires it.
        PendingIntent autoplay = PendingIntent.getBroadcast(this.host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        this.host.start(download("/a.mp3").putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
        this.host.start(download("/b.mp3"));
        // Delivers the services queued by both DOWNLOAD intents, and any they queue in turn.
        this.host.runStarted();

        for (String file : new String[] {"/a.mp3", "/b.mp3"}) {
            assertEquals(file, file(this.service.getItemPath(this.base + file)));
            assertEquals(DOWNLOADED, this.service.getItem(this.base + file).status);
            assertTrue(this.service.isItemCached(this.base + file));
        }
        assertEquals(2, this.host.received(BROADCAST + "DOWNLOADED").size());
        List<String> states = new ArrayList<>();
        for (Intent change : this.host.received(BROADCAST + "STATUS_CHANGE")) {
            if (change.getStringExtra(P + "extra.FILE").equals(this.base + "/a.mp3")) {
                states.add(change.getStringExtra(P + "extra.STATUS"));
            }
        }
        // Only A's broadcasts are kept, since B's are interleaved in the same list.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
        assertTrue(shadowOf(this.service).isForegroundStopped());
        // The autoplay PendingIntent is expected to go out as a global broadcast, apart from the
        // local ones the Host records.
        assertEquals("autoplay", shadowOf(this.host.app).getBroadcastIntents().get(0).getAction());
        assertEquals("download.cache", this.host.last(BROADCAST + "SAVED").getStringExtra(P + "extra.FILENAME"));
        // Reading the file back shows that the cache was saved after the downloads finished.
        assertTrue(AudioCacheMap.read(this.host.app, "download.cache").isCached(this.base + "/b.mp3"));

        this.host.start(download("/a.mp3"));
        // An already cached file is answered straight away, with no started service to run.
        assertEquals(this.base + "/a.mp3", this.host.last(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
        assertTrue(shadowOf(this.service).isForegroundStopped());
        this.host.start(download("/a.mp3").putExtra(P + "extra.OVERWRITE", true));
        // peekNextStartedService leaves the intent queued, so the runStarted below delivers this
        // overwrite download as well as the page.
        assertTrue(shadowOf(this.host.app).peekNextStartedService().getBooleanExtra(P + "extra.OVERWRITE", false));

        // Errors are counted first, since earlier steps could have sent some, and only the
        // increase is checked.
        int errors = this.host.received(BROADCAST + "ERROR").size();
        this.host.start(download("/page.html"));
        this.host.runStarted();
        assertEquals(errors + 1, this.host.received(BROADCAST + "ERROR").size());
        // A text/html response leaves the item in the ERROR state.
        assertEquals(ERROR, this.service.getItem(this.base + "/page.html").status);
    }

    @Test
    public void savedCacheLoadsBackIntoAFreshService() throws Exception {
        this.service = start("saved.cache");
        this.host.runStarted();
        this.service.setItemState("http://example.org/a.mp3", DOWNLOADED);
        this.service.setItemSaved("http://example.org/a.mp3", true);
        this.service.setItemState("http://example.org/b.mp3", QUEUED);
        // Saving runs in a started service, so runStarted is needed before the SAVED broadcast
        // appears.
        this.host.start(action("SAVE_CACHE").putExtra(P + "extra.FILENAME", "saved.cache"));
        this.host.runStarted();
        assertEquals("saved.cache", this.host.last(BROADCAST + "SAVED").getStringExtra(P + "extra.FILENAME"));

        // As after a restart: a new service, and nothing registered.
        this.host.stop(AudioCacheService.class);
        // Replaces the map registered under this name with null.
        AudioCacheService.registerCache("saved.cache", null);
        this.service = start("saved.cache");
        this.host.start(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "saved.cache"));
        this.host.runStarted();

        assertEquals("saved.cache", this.host.last(BROADCAST + "LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(this.service.isItemCached("http://example.org/a.mp3"));
        // Items that were not downloaded come back too, with their QUEUED state.
        assertEquals(QUEUED, this.service.getItem("http://example.org/b.mp3").status);

        int errors = this.host.received(BROADCAST + "ERROR").size();
        // A file that was never written should cost exactly one ERROR broadcast.
        this.host.start(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "missing.cache"));
        this.host.runStarted();
        assertEquals(errors + 1, this.host.received(BROADCAST + "ERROR").size());
    }

    @Test
    public void loaderMergesAnotherFileAndDeletesIt() throws Exception {
        this.service = start("main.cache");
        this.host.runStarted();
        this.service.setItemState("http://example.org/a.mp3", QUEUED);
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setState("http://example.org/b.mp3", DOWNLOADED);
        other.setSaved("http://example.org/b.mp3", true);
        // Written to the app's private files, the same place getFileStreamPath looks below.
        other.write(this.host.app, "other.cache");

        // Started directly rather than through AudioCacheService; Host.start idles afterwards, so
        // no runStarted is needed.
        this.host.start(new Intent(this.host.app, AudioCacheLoader.class)
                .putExtra(P + "extra.FILENAME", "other.cache")
                .putExtra(P + "extra.MERGE_AND_DELETE", true));

        assertEquals("other.cache", this.host.last(BROADCAST + "LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(this.service.isItemCached("http://example.org/b.mp3"));
        // Merging keeps items held only by the active map.
        assertEquals(QUEUED, this.service.getItem("http://example.org/a.mp3").status);
        // The loaded items must land in the map registered as main.cache, and it must stay the
        // active one.
        assertSame(AudioCacheService.getCache("main.cache"), this.service.activeCache);
        assertFalse(this.host.app.getFileStreamPath("other.cache").exists());
    }

    @Test
    public void downloadForAnEarlierCacheGoesThroughTheUpdater() throws Exception {
        this.service = start("first.cache");
        this.host.start(download("/c.mp3"));
        // Switches the service to a second cache while the download for the first is still queued.
        start("second.cache");
        this.host.runStarted();

        // The finished download must not show up in the now active second cache.
        assertFalse(this.service.isItemTracked(this.base + "/c.mp3"));
        AudioCacheMap first = AudioCacheMap.read(this.host.app, "first.cache");
        // Instead it is expected in first.cache on disk, as DOWNLOADED and cached.
        assertTrue(first.isCached(this.base + "/c.mp3"));
        assertEquals(DOWNLOADED, first.getItem(this.base + "/c.mp3").status);
        assertEquals(this.base + "/c.mp3", this.host.last(BROADCAST + "DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
    }
}

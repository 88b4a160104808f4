/*
 * Tests AudioCacheService's item tracking, its binder, deletion and its map through a shared Host,
 * which keeps one service instance and records the service's local broadcasts. Each test starts
 * from a freshly started service, drives it by start intents, the bound AudioCacheManager or
 * direct calls, then idles the Host before checking items, files on disk and the recorded
 * broadcasts. AudioCacheMap is also tested on its own for merging and for a write and read round
 * trip through the app's files.
 */
package did.chicapps.christomlin;

import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static did.chicapps.christomlin.CacheItem.ItemStatus.*;
import static org.junit.Assert.*;

/**
 * The map, its items, the binder and delete, through AudioCacheService.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Shared prefix of the action, broadcast and extra names; the test builds each one by
     * appending to it.
     */
    static final String P = "did.chicapps.christomlin.";
    static final String DELETED = P + "AudioCache.broadcast.DELETED";
    static final String ERROR = P + "AudioCache.broadcast.ERROR";
    static final String STATUS_CHANGE = P + "AudioCache.broadcast.STATUS_CHANGE";
    static final String A = "http://example.org/music/a.mp3";
    static final String B = "http://example.org/music/b.mp3";
    static final String C = "http://example.org/music/c.mp3";
    static final String D = "http://example.org/music/d.mp3";
    Host host;
    AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Mounted is the only external storage state for which StorageChecker.isStorageAvailable
        // returns true.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Created before the service starts, so broadcasts sent while handling START are recorded
        // too.
        this.host = new Host(DELETED, ERROR, STATUS_CHANGE);
        // Host keeps this instance, so every later intent for AudioCacheService in the test
        // reaches the same object.
        this.service = this.host.start(action("START"));
    }

    @After
    public void tearDown() {
        this.host.stopAll();
    }

    Intent action(String name) {
        // The explicit component is what Host.deliver uses to find or build the service that gets
        // the intent.
        return new Intent(P + "AudioCache.action." + name, null, this.host.app, AudioCacheService.class);
    }

    @SuppressWarnings("unchecked")
    AudioCacheManager bind() {
        // onBind hands back a ServiceBinder; the cast is unchecked because its type argument is
        // erased at run time.
        return ((ServiceBinder<AudioCacheManager>) this.service.onBind(new Intent())).getService();
    }

    /**
     * An item whose file is on disk, marked as downloaded.
     */
    File cached(String uri) throws Exception {
        // The cache folder may not exist yet, so the parent is created before the one-byte file is
        // written.
        File file = new File(this.service.getItemPath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1});
        this.service.setItemState(uri, DOWNLOADED);
        this.service.setItemSaved(uri, true);
        return file;
    }

    @Test
    public void deleteRemovesCachedFiles() throws Exception {
        File a = cached(A);
        File b = cached(B);
        // No mkdirs here, since cached(A) has already made the folder.
        File c = new File(this.service.getItemPath(C));
        Files.write(c.toPath(), new byte[] {1});
        // C counts as still downloading, which the test expects to block its deletion.
        this.service.setItemState(C, DOWNLOADING);

        this.host.start(action("DELETE").putExtra(P + "extra.FROM_URI", A));
        assertTrue(bind().deleteItem(B));
        // Expected to return false because C is DOWNLOADING, and its file must stay on disk.
        assertFalse(bind().deleteItem(C));
        // Deletion is expected to finish only once the Host has run the queued work.
        this.host.idle();

        assertFalse(a.exists());
        assertFalse(b.exists());
        assertTrue(c.exists());
        for (String uri : new String[] {A, B}) {
            assertEquals(READY, this.service.getItem(uri).status);
            assertFalse(this.service.isItemCached(uri));
        }
        // Expected in call order: A from the DELETE intent first, then B from the binder.
        List<Intent> deleted = this.host.received(DELETED);
        assertEquals(2, deleted.size());
        assertEquals(A, deleted.get(0).getStringExtra(P + "extra.FROM_URI"));
        assertEquals(b.getPath(), deleted.get(1).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void boundClientReadsAndChangesItems() throws Exception {
        AudioCacheManager manager = bind();
        // An untracked item reads back with an empty uri rather than as null.
        assertEquals("", manager.getItem(A).uri);
        assertFalse(this.service.isItemTracked(A));

        manager.setItemState(A, QUEUED);
        manager.setItemStatus(B, 40, DOWNLOADING);
        manager.setItemProgress(B, 60);
        this.host.idle();

        assertEquals(QUEUED, manager.getItem(A).status);
        assertEquals(DOWNLOADING, manager.getItem(B).status);
        assertEquals(60, manager.getItem(B).progress);
        assertFalse(manager.isItemCached(B));
        // The filename is the last segment of the uri, and the item path is that name inside
        // getCachePath.
        assertEquals("b.mp3", manager.getItemFilename(B));
        assertEquals(new File(this.service.getCachePath(), "b.mp3").getPath(), manager.getItemPath(B));
        List<Intent> changes = this.host.received(STATUS_CHANGE);
        // Three broadcasts, one for each of the three calls above, so the progress change at 60
        // broadcasts B's DOWNLOADING status too.
        assertEquals(3, changes.size());
        assertEquals(A, changes.get(0).getStringExtra(P + "extra.FILE"));
        assertEquals("QUEUED", changes.get(0).getStringExtra(P + "extra.STATUS"));
        assertEquals(B, changes.get(2).getStringExtra(P + "extra.FILE"));
        assertEquals("DOWNLOADING", changes.get(2).getStringExtra(P + "extra.STATUS"));
    }

    @Test
    public void setItemChangesState() throws Exception {
        // The status travels as the enum constant's name and comes back as DOWNLOADED.
        this.host.start(action("SET_ITEM").putExtra(P + "extra.FROM_URI", A).putExtra(P + "extra.STATUS", "DOWNLOADED"));

        assertEquals(DOWNLOADED, this.service.getItem(A).status);
        assertEquals("DOWNLOADED", this.host.last(STATUS_CHANGE).getStringExtra(P + "extra.STATUS"));
    }

    @Test
    public void fullMapDropsLeastRecentlyUsedItemAndItsFile() throws Exception {
        // Starting with this filename makes the service use the map registered here, built with 2,
        // so adding C and D after A and B overflows it.
        AudioCacheService.registerCache("small.cache", new AudioCacheMap(2, null));
        this.host.start(action("START").putExtra(P + "extra.FILENAME", "small.cache"));
        File a = cached(A);
        // A folder with a file in it can't be deleted.
        File b = new File(this.service.getItemPath(B));
        new File(b, "inside").mkdirs();
        this.service.setItemState(B, DOWNLOADED);

        this.service.setItemState(C, QUEUED);
        this.service.setItemState(D, QUEUED);
        this.host.idle();

        assertFalse(a.exists());
        assertFalse(this.service.isItemTracked(A));
        assertEquals(A, this.host.last(DELETED).getStringExtra(P + "extra.FROM_URI"));
        // Deleting B's folder fails, and the ERROR broadcast carries the formatted resource
        // message with its path.
        assertEquals(this.service.getString(R.string.unable_to_delete_file, b.getPath()),
                this.host.last(ERROR).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(this.service.isItemTracked(C) && this.service.isItemTracked(D));
    }

    @Test
    public void mergeLetsTheOtherMapWin() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setState(A, QUEUED);
        map.setState(B, QUEUED);
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setState(B, DOWNLOADED);
        other.setState(C, CANCELLED);

        // For B, which both maps hold, the other map's DOWNLOADED wins; A, held only here, stays;
        // C, held only in other, is added.
        map.mergeFrom(other);

        assertEquals(QUEUED, map.getItem(A).status);
        assertEquals(DOWNLOADED, map.getItem(B).status);
        assertEquals(CANCELLED, map.getItem(C).status);
    }

    @Test
    public void mapReadsBackWhatItWrote() throws Exception {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setStatus(A, 30, DOWNLOADING);
        map.setTempPath(A, "/tmp/a.part");
        map.setState(B, DOWNLOADED);
        map.setSaved(B, true);

        map.write(this.host.app, "written.cache");
        // Reads the app file that write stored under the same name.
        AudioCacheMap read = AudioCacheMap.read(this.host.app, "written.cache");

        CacheItem a = read.getItem(A);
        assertEquals(DOWNLOADING, a.status);
        assertEquals(30, a.progress);
        assertEquals("/tmp/a.part", a.tempPath);
        assertEquals(map.getFilePath(A), a.path);
        assertEquals("a.mp3", a.filename);
        // A is DOWNLOADING, so it is not cached; B is DOWNLOADED and saved, so it is.
        assertFalse(read.isCached(A));
        assertTrue(read.isCached(B));
    }
}

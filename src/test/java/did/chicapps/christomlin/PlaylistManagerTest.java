/*
 * Tests the playlist manager service by starting it with intents, the way Android would, and
 * checking the broadcasts a Host helper records along with the static current playlist. Each test
 * begins with no current playlist, and the helpers here build explicit intents and read the status
 * extra of the latest broadcast. Saving is done first wherever a later step needs a playlist file
 * on disk. The last test checks the status helpers against the status the manager keeps in its
 * preferences.
 */
package did.chicapps.christomlin;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static did.chicapps.christomlin.PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist manager's load, expand, save and cancel, each started as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    Host host;

    @Before
    public void setUp() throws Exception {
        // The host is given the five broadcast actions it should record, so last() and status()
        // can only look up these actions.
        this.host = new Host(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_EXPANDED,
                BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR);
        // The current playlist is static and outlives a test, so it is cleared here so that each
        // test starts without one.
        setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        this.host.stopAll();
    }

    /**
     * Builds an explicit intent with no data URI, aimed at PlaylistManager in the test
     * application.
     */
    Intent action(String action) {
        return new Intent(action, null, this.host.app, PlaylistManager.class);
    }

    String status(String broadcast) {
        // This assumes a broadcast of that action has arrived; if last() returns null, as it can,
        // the call throws NullPointerException.
        return this.host.last(broadcast).getStringExtra(EXTRA_STATUS);
    }

    void saveTwoTracks(String filename) throws Exception {
        // The four arrays are matched by position: file, title, description and type, so track 1
        // is b.mp3, titled B, described as second.
        Playlist.VersionedFileExpander expander = new Playlist.VersionedFileExpander("list", "mp3");
        expander.title = "Two tracks";
        setCurrentPlaylist(expander.addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"},
                new String[] {"first", "second"}, new String[] {"audio", "audio"}).build());
        this.host.start(action(ACTION_SAVE).putExtra(EXTRA_FILENAME, filename));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        saveTwoTracks("list.pl");
        assertEquals("list.pl", this.host.last(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
        assertTrue(this.host.app.getFileStreamPath("list.pl").exists());

        // A save intent with no filename extra fails and reports ERROR_SAVING.
        this.host.start(action(ACTION_SAVE));
        assertEquals("ERROR_SAVING", status(BROADCAST_ERROR));
    }

    @Test
    public void loadReadsThePlaylistUnlessMissingOrStale() throws Exception {
        saveTwoTracks("list.pl");
        setCurrentPlaylist(null);

        this.host.start(createLoadIntent(this.host.app, "list.pl"));
        // The id comes from the playlist that was saved ("list"), not from the file name
        // "list.pl".
        assertEquals("list", this.host.last(BROADCAST_PLAYLIST_LOADED).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist loaded = getCurrentPlaylist();
        assertEquals("Two tracks", loaded.title);
        assertEquals(2, loaded.tracks.size());
        assertEquals("b.mp3", loaded.tracks.get(1).file);
        assertEquals("second", loaded.tracks.get(1).description);
        // A load also hands the same object to AudioService.
        assertSame(loaded, AudioService.playlist);

        this.host.start(createLoadIntent(this.host.app, "missing.pl"));
        assertEquals("NOT_FOUND", status(BROADCAST_PLAYLIST_NOT_LOADED));

        // Sleeping 10 ms makes the file at least 10 ms old, which is over the 5 ms limit, so the
        // load reports STALE.
        Thread.sleep(10);
        this.host.start(action(ACTION_LOAD).putExtra(EXTRA_FILENAME, "list.pl").putExtra(EXTRA_MAX_AGE_MILLISECS, 5L));
        assertEquals("STALE", status(BROADCAST_PLAYLIST_NOT_LOADED));
    }

    @Test
    public void expandBuildsTracksFromArraysThenSaves() throws Exception {
        // With no current playlist there is nothing to expand onto, so the expand fails.
        this.host.start(action(ACTION_EXPAND));
        assertEquals("ERROR_EXPANDING", status(BROADCAST_ERROR));

        setCurrentPlaylist(new Playlist.VersionedFileExpander("list", "mp3").build());
        // Platform string arrays serve as resources: files and types share one array, and titles
        // and descriptions share another.
        this.host.start(action(ACTION_EXPAND)
                .putExtra(EXTRA_FILES_RES_ID, android.R.array.emailAddressTypes)
                .putExtra(EXTRA_TITLES_RES_ID, android.R.array.postalAddressTypes)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, android.R.array.postalAddressTypes)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, android.R.array.emailAddressTypes)
                .putExtra(EXTRA_FILENAME, "expanded.pl")
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));

        List<Intent> received = this.host.received;
        // When saving after an expand, the expanded broadcast comes second to last and the saved
        // broadcast comes last.
        assertEquals(BROADCAST_PLAYLIST_EXPANDED, received.get(received.size() - 2).getAction());
        assertEquals("list", received.get(received.size() - 2).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(BROADCAST_PLAYLIST_SAVED, received.get(received.size() - 1).getAction());
        String[] files = this.host.app.getResources().getStringArray(android.R.array.emailAddressTypes);
        String[] titles = this.host.app.getResources().getStringArray(android.R.array.postalAddressTypes);
        Playlist expanded = getCurrentPlaylist();
        // The track count follows the length of the files array.
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[1], expanded.tracks.get(1).file);
        assertEquals(titles[1], expanded.tracks.get(1).title);
        assertSame(expanded, AudioService.playlist);
    }

    @Test
    public void cancelDuringLoadDiscardsIt() throws Exception {
        saveTwoTracks("list.pl");
        // The worker thread is held while both intents arrive, so the cancel lands during the load.
        List<ShadowLooper> workers = new ArrayList<>();
        // Every looper except the main one is paused, which covers the manager's worker thread.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                workers.add(shadowOf(looper));
                shadowOf(looper).pause();
            }
        }
        this.host.deliver(createLoadIntent(this.host.app, "list.pl"));
        this.host.deliver(action(ACTION_CANCEL));
        // The workers are resumed only after both intents have been handed over, and idle() then
        // runs the queued work.
        for (ShadowLooper worker : workers) {
            worker.unPause();
        }
        this.host.idle();

        assertEquals("CANCELLED_LOADING", status(BROADCAST_ERROR));
        // The discarded load never produces a loaded broadcast.
        assertNull(this.host.last(BROADCAST_PLAYLIST_LOADED));
    }

    @Test
    public void statusHelpersFollowTheStoredStatus() throws Exception {
        // A file of an unknown version fails the read, which leaves the status at LOADING.
        DataOutputStream out = new DataOutputStream(this.host.app.openFileOutput("old.pl", Context.MODE_PRIVATE));
        out.writeInt(99);
        out.close();
        this.host.start(createLoadIntent(this.host.app, "old.pl"));
        // The not-loaded broadcast carries the stored status.
        assertEquals("LOADING", status(BROADCAST_PLAYLIST_NOT_LOADED));
        assertEquals(PlaylistStatus.LOADING, readStatus(this.host.app));
        // The results are listed in the order loading-or-expanding, expanding,
        // saving-or-expanding, so LOADING sets only the first.
        assertEquals(Arrays.asList(true, false, false),
                Arrays.asList(isLoadingOrExpanding(this.host.app), isExpanding(this.host.app), isSavingOrExpanding(this.host.app)));

        saveTwoTracks("list.pl");
        // A save that completes leaves the status at SAVED, and all three helpers then return
        // false.
        assertEquals(PlaylistStatus.SAVED, readStatus(this.host.app));
        assertEquals(Arrays.asList(false, false, false),
                Arrays.asList(isLoadingOrExpanding(this.host.app), isExpanding(this.host.app), isSavingOrExpanding(this.host.app)));

        // EXPANDING and SAVING only last while the work runs: stored here as the manager stores them.
        for (PlaylistStatus status : new PlaylistStatus[] {PlaylistStatus.EXPANDING, PlaylistStatus.SAVING}) {
            this.host.app.getSharedPreferences("did.chicapps.christomlin.Audioplayer_1597842155_927caddd9a.PlaylistManager",
                    Context.MODE_PRIVATE).edit().putString("STATUS", status.name()).commit();
            assertEquals(status, readStatus(this.host.app));
            assertEquals(status == PlaylistStatus.EXPANDING, isLoadingOrExpanding(this.host.app));
            assertEquals(status == PlaylistStatus.EXPANDING, isExpanding(this.host.app));
            // EXPANDING makes all three helpers true, while SAVING makes only isSavingOrExpanding
            // true.
            assertTrue(isSavingOrExpanding(this.host.app));
        }
    }
}

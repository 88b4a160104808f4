/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * through local broadcasts. onHandleIntent dispatches on the intent action. loadPlaylist and
 * savePlaylist do the file work through the loader, and the expand branch builds a new playlist
 * through the expander. The static currentPlaylist links the steps: a successful load or expand
 * stores it, and later expand and save intents read it, so loading must come first or those
 * actions end in an error status. Each step writes its status to shared preferences, where the
 * static helpers read it. Cancel intents reach onStartCommand on the main thread and set volatile
 * flags that the worker checks.
 */
package did.chicapps.christomlin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts reuse this prefix through KEY_PREFIX_, while extras use the shorter
     * EXTRA_PREFIX_, so receivers must match these exact strings.
     */
    static private final String PACKAGE_PREFIX_ = "did.chicapps.christomlin.Audioplayer_1597842155_927caddd9a.PlaylistManager.";
    static public String getPackagePrefix() {
        return PACKAGE_PREFIX_;
    }
    static private final String KEY_PREFIX_ = PACKAGE_PREFIX_;
    static private final String EXTRA_PREFIX_ = "did.chicapps.christomlin.PlaylistManager.";
    static private final String SHARED_PREFS_NAME = "did.chicapps.christomlin.Audioplayer_1597842155_927caddd9a.PlaylistManager";

	/**
	 * Used only when a LOAD intent has no max-age extra; createLoadIntent always supplies 0, which
	 * turns the staleness check off.
	 */
	static private final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L; // 24 hours
	static final public String ACTION_LOAD = KEY_PREFIX_ + "action.LOAD";
	static final public String ACTION_EXPAND = KEY_PREFIX_ + "action.EXPAND";
	static final public String ACTION_SAVE = KEY_PREFIX_ + "action.SAVE";
	static final public String ACTION_CANCEL = KEY_PREFIX_ + "action.CANCEL";
	static final public String BROADCAST_PLAYLIST_LOADED = KEY_PREFIX_ + "broadcast.PLAYLIST_LOADED";
	static final public String BROADCAST_PLAYLIST_NOT_LOADED = KEY_PREFIX_ + "broadcast.PLAYLIST_NOT_LOADED";
	static final public String BROADCAST_PLAYLIST_EXPANDED = KEY_PREFIX_ + "broadcast.PLAYLIST_EXPANDED";
	static final public String BROADCAST_PLAYLIST_SAVED = KEY_PREFIX_ + "broadcast.PLAYLIST_SAVED";
	static final public String BROADCAST_ERROR = KEY_PREFIX_ + "broadcast.ERROR";
	static final public String EXTRA_STATUS = EXTRA_PREFIX_ + "extra.STATUS";
	static final public String EXTRA_FILENAME = EXTRA_PREFIX_ + "extra.FILENAME";
	static final public String EXTRA_PLAYLIST_ID = EXTRA_PREFIX_ + "extra.PLAYLIST_ID";
	static final public String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX_ + "extra.MAX_AGE_MILLISECS";
	static final public String EXTRA_FILES_RES_ID = EXTRA_PREFIX_ + "extra.FILES_RES_ID";
	static final public String EXTRA_TITLES_RES_ID = EXTRA_PREFIX_ + "extra.TITLES_RES_ID";
	static final public String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX_ + "extra.DESCRIPTIONS_RES_ID";
	static final public String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX_ + "extra.TRACK_TYPES_RES_ID";
	static final public String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX_ + "extra.SAVE_AFTER_EXPANDING";

	static private final String SHARED_PREF_STATUSKEY = "STATUS";

	/**
	 * Written by onStartCommand on the main thread and read in onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * The operations in progress are kept in fields so onStartCommand and onDestroy can cancel
	 * them from another thread.
	 */
	private volatile Playlist.VersionedFileReader loader;
	private volatile Playlist.VersionedFileExpander expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Mirrors the last setStatus value; error and NOT_LOADED broadcasts send its name as
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so the playlist outlives this service instance, which stops itself once its queue is
	 * empty.
	 */
	static private Playlist currentPlaylist;

	public PlaylistManager() {
        super("PlaylistManager");
	}

	/**
	 * Creates an intent that loads the playlist from the given file regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 fails the maxAgeMillisecs > 0 test in loadPlaylist, so a playlist of any
		// age is accepted.
		Intent intent_ = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent_.putExtra(EXTRA_FILENAME, filename);
		intent_.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent_;
	}

	/**
	 * Returns UNKNOWN until a status has been stored; setStatus stores name(), which valueOf turns
	 * back into the enum.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctw) {
		PlaylistStatus status_ = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs_ = ctw.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs_ != null && sharedPrefs_.contains(SHARED_PREF_STATUSKEY)) {
			status_ = PlaylistStatus.valueOf(sharedPrefs_.getString(SHARED_PREF_STATUSKEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status_;
	}

	/**
	 * These helpers read the persisted status rather than the field, so callers need no service
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctw) {
		PlaylistStatus status_ = readStatus(ctw);
		return status_ == PlaylistStatus.LOADING || status_ == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctw) {
		return readStatus(ctw) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctw) {
		PlaylistStatus status_ = readStatus(ctw);
		return status_ == PlaylistStatus.SAVING || status_ == PlaylistStatus.EXPANDING;
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	static void setCurrentPlaylist(Playlist currentPlaylist) {
        PlaylistManager.currentPlaylist = currentPlaylist;
	}

	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy() {

		// If the service is destroyed while it is loading the playlist from the file, stop loading the playlist.
		// If we're in the middle of saving it don't attempt anything.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.state == Playlist.VersionedFileReader.State.PENDING || loader.state == Playlist.VersionedFileReader.State.RUNNING)) {
			// A save is skipped above because savePlaylist reuses the loader field for the write.
			loader.state = Playlist.VersionedFileReader.State.CANCELLED;
		}

		// If the service is destroyed while it is expanding the playlist tracks, stop expanding the playlist.
		if (expander != null && (expander.state == Playlist.VersionedFileExpander.State.PENDING || expander.state == Playlist.VersionedFileExpander.State.RUNNING)) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * commit writes synchronously, so a readStatus call right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(SHARED_PREF_STATUSKEY, status);
	}

	private void saveStatus(String key, PlaylistStatus _status) {
		SharedPreferences sharedPrefs_ = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs_ != null) {
			SharedPreferences.Editor editor_ = sharedPrefs_.edit();
			if (editor_ != null) {
				editor_.putString(key, _status.name());
				editor_.commit();
			}
		}
	}

	/**
	 * Returns a playlist only for a fresh, uncancelled, unfailed read; otherwise returns null and
	 * the caller reads status to tell STALE, NOT_FOUND and ERROR_LOADING apart.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist playlist_ = null;

		loader = new Playlist.VersionedFileReader();
		if (loader == null) {
			return playlist_;
		}
		try {
			// Taken before the read, so the time spent reading does not add to the playlist's age.
			long now_ = System.currentTimeMillis();
			loader.read(this, filename);
			if (!loader.isCancelled() && loader.state != Playlist.VersionedFileReader.State.FAILED) {
				long lastUpdate_ = loader.lastUpdated;
				long playlistAgeMilliSecs_ = now_ - lastUpdate_;
				// With maxAge 86400000 and lastUpdated 90000000 ms before now, the age exceeds the
				// limit and the playlist is STALE; a negative age from a future timestamp is
				// treated as stale too.
				if (maxAgeMillisecs > 0 && (playlistAgeMilliSecs_ < 0 || playlistAgeMilliSecs_ > maxAgeMillisecs)) {
					// Playlist is stale.
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist_ = new Playlist(loader, this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist before onHandleIntent stores it as
					// current and broadcasts.
					AudioService.onPlaylistLoaded(playlist_);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe_) {
			ioe_.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist_;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename or a missing playlist ends as ERROR_SAVING; the error broadcast
		// then omits a null filename.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The loader field now wraps the playlist for writing; onDestroy sees status SAVING and
		// leaves it alone.
		loader = new Playlist.VersionedFileReader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ioe_) {
			ioe_.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent_ = new Intent();
		localIntent_.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent_.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent_.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(localIntent_);
	}

	/**
	 * The status name tells receivers which step failed; the filename and id extras are added only
	 * when non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent localIntent_ = new Intent();
		localIntent_.setAction(BROADCAST_ERROR);
		localIntent_.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent_.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent_.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			localIntent_.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(localIntent_);
	}

	/**
	 * The IntentService calls this method from the default worker thread with the intent that started the service.
	 * It stops itself when it is done with this work.
	 */
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action_ = intent.getAction();
			if (ACTION_LOAD.equals(action_)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist_ = null;
				final String filename_ = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to the 24-hour default.
				final long maxAgeMillisecs_ = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				if (filename_ != null && !"".equals(filename_)) {
					playlist_ = loadPlaylist(filename_, maxAgeMillisecs_);
					// A cancel can arrive from onStartCommand while the file is being read, so
					// this is checked after loading.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename_, null);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename_, null);
					return;
				}
				// The status extra lets receivers tell a stale playlist from a missing or
				// unreadable file.
				if (playlist_ == null) {
					Intent localIntent_ = new Intent();
					localIntent_.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					localIntent_.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent_.putExtra(EXTRA_STATUS, status.name());
					localIntent_.putExtra(EXTRA_FILENAME, filename_);
					broadcastManager.sendBroadcast(localIntent_);
					return;
				}
				if (playlist_ != null) {
					Intent localIntent_ = new Intent();
					localIntent_.setAction(BROADCAST_PLAYLIST_LOADED);
					localIntent_.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, so a receiver calling getCurrentPlaylist sees
					// the new playlist.
					setCurrentPlaylist(playlist_);
					localIntent_.putExtra(EXTRA_FILENAME, filename_);
					localIntent_.putExtra(EXTRA_PLAYLIST_ID, playlist_.id);
					broadcastManager.sendBroadcast(localIntent_);
				}
			} else if (ACTION_EXPAND.equals(action_)) {
				setStatus(PlaylistStatus.EXPANDING);
                final Playlist unexpandedPlaylist = getCurrentPlaylist();
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String unexpandedPlaylistId_ = unexpandedPlaylist.id;
				// A missing extra gives resource id 0. The four arrays are read from these ids and
				// passed together to addTracks.
				final int filesResId_ = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId_ = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId_ = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId_ = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename_ = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, but savePlaylist then reports ERROR_SAVING.
				boolean doSave_ = !"".equals(filename_) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist_ = null;
				if (!cancelled) {
                    if (unexpandedPlaylist != null) {
						final Resources res_ = getResources();
						if (res_ != null) {
                            expander = new Playlist.VersionedFileExpander(unexpandedPlaylist.id, unexpandedPlaylist.fileType);
							if (expander != null) {
								final String[] files_ = res_.getStringArray(filesResId_);
								final String[] titles_ = res_.getStringArray(titlesResId_);
								final String[] descriptions_ = res_.getStringArray(descriptionsResId_);
								final String[] trackTypes_ = res_.getStringArray(trackTypesResId_);
								// The volatile field is read once, so every setup call below goes
								// to the same expander object.
								final Playlist.VersionedFileExpander expander_ = expander;
								// Copies the unexpanded playlist's metadata so the expanded
								// playlist keeps its title, subtitle, description and artwork.
								expander_.title = unexpandedPlaylist.title;
								expander_.subtitle = unexpandedPlaylist.subtitle;
								expander_.description = unexpandedPlaylist.description;
								expander_.artworkUri = unexpandedPlaylist.artworkUri;
								expandedPlaylist_ = expander_
										.addTracks(files_, titles_, descriptions_, trackTypes_)
										.build();
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				}
				// The expander can be cancelled from the main thread during addTracks or build;
				// this check keeps a cancelled expansion from replacing the current playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylistId_);
					return;
				}
				if (expandedPlaylist_ != null) {
					setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before the current playlist is replaced and the
                    // EXPANDED broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist_);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, unexpandedPlaylistId_);
					return;
				}
				if (expandedPlaylist_ != null) {
					Intent localIntent_ = new Intent();
					localIntent_.setAction(BROADCAST_PLAYLIST_EXPANDED);
					localIntent_.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(expandedPlaylist_);
					localIntent_.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist_.id);
					broadcastManager.sendBroadcast(localIntent_);
				}
				// Saving runs after the EXPANDED broadcast, so receivers see EXPANDED first and
				// then SAVED or an error.
				if (doSave_) {
					savePlaylist(expandedPlaylist_, filename_);
				}
			} else if (ACTION_SAVE.equals(action_)) {
				setStatus(PlaylistStatus.SAVING);
				// If nothing has been loaded or expanded yet, this is null and savePlaylist
				// reports ERROR_SAVING.
				final Playlist currentPlaylist_ = getCurrentPlaylist();
				final String filename_ = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist_, filename_);
			} else if (ACTION_CANCEL.equals(action_)) {
				// Nothing to do; the cancel flag has already been set in onStartCommand(Intent, int, int).
			}
		}
	}

	/**
	 * onStartCommand runs on the main thread before the intent is queued, so a cancel takes effect
	 * while the worker is still busy with an earlier intent. The CANCEL intent itself is still
	 * passed to super, and its queued copy later reaches the empty branch in onHandleIntent.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action_ = intent.getAction();
			if (ACTION_CANCEL.equals(action_)) {
				cancelled = true;
				// Mark any running load and expansion as cancelled.
				if (loader != null) {
					loader.state = Playlist.VersionedFileReader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any pending or running
				// work a second time.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}

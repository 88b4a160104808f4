/*
 * Keeps a map of audio items keyed by source URI and drives the services that fill and persist it:
 * FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and read the map under
 * a cache filename, and AudioCacheUpdater finishes downloads tagged for a cache that is no longer
 * current. Requests arrive either through bound AudioCacheManager calls or through startService
 * intents handled in onStartCommand. Each worker reports back over local broadcasts to one of four
 * inner receivers. Those receivers update activeCache, re-broadcast the results as
 * AudioCache.broadcast actions, and manage the single download notification. The receivers and the
 * request methods share several fields: foregroundCount and pendingDownloads track running
 * downloads, and lastModifiedTime against lastSavedTime decides whether a save is due. The static
 * cacheRegistry passes maps by filename; onCreate must run first, because it sets the broadcaster
 * every broadcast helper uses.
 */
package did.chicapps.christomlin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this same instance through the ServiceBinder from onBind, so calls through
 * AudioCacheManager and intents sent to onStartCommand act on the same activeCache and counters.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Static, so entries outlive any one service instance. It is created lazily by the first
     * registerCache call, and until then getCache returns null for every name. startSaver puts the
     * map here under the filename before the saver starts, because the saver intent carries only
     * the filename.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Name of the persisted cache that activeCache belongs to; switchCache sets it. Downloads are
     * tagged with it, and FileDownloaderReceiver compares the tag against this field to tell
     * results for the current cache from results for another one.
     */
    String currentFilename = "";
    LocalBroadcastManager broadcaster;
    private AudioCacheMap.DeleteListener cacheDeleteListener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Names of the save and the load in progress. startSaver and startLoader skip a request for
     * the same name, and the receivers reset the field to empty when a matching result arrives, so
     * a new request for that name can start.
     */
    private String savingFilename;
    private String loadingFilename;
    AudioCacheMap activeCache;
    /**
     * Number of download starts that are still showing the notification. Example: two downloads
     * make it 2; when the first one finishes it drops to 1 and the notification stays; when the
     * second finishes it reaches 0, which triggers a save check and stopForeground. Each decrement
     * clamps the value at 0.
     */
    private int foregroundCount;
    /**
     * lastModifiedTime is stamped on every status change and load. savingTime is taken when a save
     * starts. lastSavedTime is copied from savingTime only on a matching SAVED result.
     * hasUnsavedChanges compares the first and the third.
     */
    private long lastModifiedTime;
    private long lastSavedTime;
    private long savingTime;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * A load waiting for the current save to end. The saver receiver starts it after any matching
     * result, and startLoader clears it when it starts that same name directly.
     */
    private String pendingLoadFilename = "";
    /**
     * URIs handed to a downloader whose outcome has not arrived yet. It is created lazily by
     * addPending and set back to null whenever removal empties it, so every reader checks for null
     * first.
     */
    private Set<String> pendingDownloads;
    private AudioCacheManager.StatusListener externalStatusListener;

    /**
     * Attached to every map that becomes active. Each report stamps lastModifiedTime, which makes
     * hasUnsavedChanges true. It then sends STATUS_CHANGE with the status as its enum name, and
     * finally passes the change to externalStatusListener when one is set.
     */
    private AudioCacheManager.StatusListener internalStatusListener = new AudioCacheManager.StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.ItemStatus status) {
            lastModifiedTime = System.currentTimeMillis();

            Intent statusChange = new Intent();
            statusChange.setAction("did.chicapps.christomlin.AudioCache.broadcast.STATUS_CHANGE");
            statusChange.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum name, which is the same form the SET_ITEM action
            // turns back into an ItemStatus with valueOf.
            statusChange.putExtra("did.chicapps.christomlin.extra.STATUS", status.name());
            statusChange.putExtra("did.chicapps.christomlin.extra.FILE", filename);
            broadcaster.sendBroadcast(statusChange);

            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * The delete listener is built before the map because the AudioCacheMap constructor receives
     * it. The map made here has no status listener until onCreate attaches internalStatusListener.
     * getString is called only when a deletion is reported, and by then the service context is
     * attached.
     */
    public AudioCacheService() {
        cacheDeleteListener = new AudioCacheMap.DeleteListener() {
            @Override
            public void onFileDeleted(String fromUri, String path, boolean success) {
                // A successful delete becomes a DELETED broadcast with the URI and path; a failure
                // becomes an ERROR broadcast whose message has the path formatted into it.
                if (success) {
                    broadcastDeleted(fromUri, path);
                } else {
                    broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                }
            }
        };
        activeCache = new AudioCacheMap(getCacheSize(), this.cacheDeleteListener);
    }

    /**
     * Every AudioCacheMap the service creates, whether in the constructor, onCreate or
     * switchCache, is given this same fixed capacity.
     */
    static int getCacheSize() {
        return 1024;
    }

    /**
     * Every download start calls this. Because startForeground uses one notification id each time,
     * repeated calls replace the one notification rather than adding more, while the counter
     * records how many downloads still need it.
     */
    private void showForeground(Notification note) {
        ++this.foregroundCount;
        this.startForeground(R.id.audio_download_notification, note);
    }

    /**
     * A null cache removes the entry; a null or empty filename is ignored. registerCache is how
     * the loader receiver drops a merged-away cache and re-files the active map under
     * currentFilename.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) return;
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (cacheRegistry == null) return;

        if (cache != null) {
            cacheRegistry.put(filename, cache);
        } else {
            cacheRegistry.remove(filename);
        }
    }

    /**
     * Writes a "notfound_" plus filename flag into the private "AudioCacheService" preferences.
     * apply stores it asynchronously, without blocking the caller. Both callers are merge-mode
     * load results: after a merged cache file has been deleted, and when that file was never
     * found.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;

        final SharedPreferences prefsCache = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefsCache == null) return;

        final SharedPreferences.Editor editor = prefsCache.edit();
        if (editor == null) return;

        // flag the cache file as not found
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Registers the map under the filename before sending the intent, so getCache returns this map
     * by the time the saver handles it. savingTime is captured here and kept until a SAVED result
     * copies it. ContextCompat uses startForegroundService on API 26 and later and plain
     * startService before that.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) return;
        if (map == null) return;
        // A second request for the name already being saved is dropped, not queued. Changes made
        // meanwhile stay dirty and are written by a later saveIfChanged.
        if (filename.equals(this.savingFilename)) return;

        Intent saver = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, map);
        saver.putExtra("did.chicapps.christomlin.extra.FILENAME", filename);
        this.savingFilename = filename;
        this.savingTime = System.currentTimeMillis();

        ContextCompat.startForegroundService(this, saver);
    }

    /**
     * Returns null for a null or empty name, before any registration, and for names never
     * registered or since removed.
     */
    public static AudioCacheMap getCache(String filename) {

        return (filename != null && filename.length() > 0 && cacheRegistry != null) ? cacheRegistry.get(filename) : null;
    }

    /**
     * Saves under currentFilename only when changes are newer than the last successful save. While
     * currentFilename is empty, startSaver returns without doing anything.
     */
    private void saveIfChanged() {
        if (this.hasUnsavedChanges()) {
            this.startSaver(this.currentFilename, this.activeCache);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String path) {
        Intent alreadyInCache = new Intent();
        alreadyInCache.setAction("did.chicapps.christomlin.AudioCache.broadcast.ALREADY_IN_CACHE");
        alreadyInCache.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyInCache.putExtra("did.chicapps.christomlin.extra.FROM_URI", fromUri);
        alreadyInCache.putExtra("did.chicapps.christomlin.extra.TO_PATH", path);
        this.broadcaster.sendBroadcast(alreadyInCache);
    }

    /**
     * The comparison is strict. Both stamps start at 0, so a fresh service has nothing to save,
     * and a change stamped in the same millisecond as the start of a save that succeeds counts as
     * saved.
     */
    private boolean hasUnsavedChanges() {
        return this.lastModifiedTime > this.lastSavedTime;
    }

    /**
     * The builder is built once and reused. download resets the text to empty, and progress
     * updates set the text and bar on this same builder, so values from the last progress update
     * carry into later notifications. On API 26 and later the "audio_cache" channel it names is
     * created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * The set keeps one copy of each URI, so the second add from the DOWNLOADING broadcast for a
     * download started here changes nothing.
     */
    private void addPending(String fromUri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(fromUri);
    }

    /**
     * Always saves the active map, under whatever name is given, and does not check whether
     * anything changed.
     */
    final void saveCache(String filename) {
        this.startSaver(filename, this.activeCache);
    }

    /**
     * Like the other item setters, this does nothing once onDestroy has set activeCache to null.
     */
    @Override
    public final void setItemProgress(String fromUri, int progress) {
        if (this.activeCache != null) {
            this.activeCache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, int progress, CacheItem.ItemStatus newState) {
        if (this.activeCache != null) {
            this.activeCache.setStatus(fromUri, progress, newState);
        }
    }

    @Override
    public final void setItemState(String fromUri, CacheItem.ItemStatus newState) {
        if (this.activeCache != null) {
            this.activeCache.setState(fromUri, newState);
        }
    }

    final void broadcastDownloaded(String fromUri, String path) {
        Intent downloaded = new Intent();
        downloaded.setAction("did.chicapps.christomlin.AudioCache.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra("did.chicapps.christomlin.extra.FROM_URI", fromUri);
        downloaded.putExtra("did.chicapps.christomlin.extra.TO_PATH", path);
        this.broadcaster.sendBroadcast(downloaded);
    }

    /**
     * Unknown name: a fresh empty map becomes active, is registered under the name, and the loader
     * is started to fill it. Known name: that map becomes active after getting this service's
     * listeners. With remap set, the previous map's items are merged into it first. On a LOADED
     * result for the current name the loader receiver calls this again with remap true, so if a
     * different map is registered under that name by then, the interim map is merged into it.
     */
    final void switchCache(String filename, boolean remap) {
        AudioCacheMap newCache = getCache(filename);

        if (newCache == null) {
            // the cache isn't registered yet, so create an empty one and load it
            this.activeCache = new AudioCacheMap(getCacheSize(), this.cacheDeleteListener);
            // The map created here gets its delete listener from the constructor call above and
            // only needs the status listener added.
            this.activeCache.statusListener = this.internalStatusListener;
            registerCache(filename, this.activeCache);
            startLoader(filename);
        } else {
            // the cache already exists; optionally merge the active cache into it before replacing it
            newCache.deleteListener = this.cacheDeleteListener;
            newCache.statusListener = this.internalStatusListener;
            // The identity check skips merging a map into itself. That is the case when the
            // registry still holds the interim map that switchCache registered earlier.
            if (remap && this.activeCache != null && newCache != this.activeCache) {
                newCache.mergeFrom(this.activeCache);
            }
            this.activeCache = newCache;
        }

        // Set last so that downloads started after the switch are tagged with the new name.
        this.currentFilename = filename;
    }

    /**
     * Returns true when the URI is already pending, when it is cached with its file still on disk
     * (no download, ALREADY_IN_CACHE is sent), or when a downloader was started. It returns false
     * for a null active map, a null or empty URI, or unavailable storage. With overwrite set, the
     * cached check is skipped and the file is fetched again.
     */
    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before anything else, so a repeated request neither starts a second downloader
        // nor raises foregroundCount a second time.
        if (this.isDownloadPending(fromUri)) {
            return true;
        }

        if (this.activeCache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && this.activeCache.isCached(fromUri)) {
                String path = this.activeCache.getFilePath(fromUri);
                File file = new File(path);
                // An item the map lists as cached whose file is gone falls through to a fresh
                // download.
                if (file.exists()) {
                    this.activeCache.setState(fromUri, CacheItem.ItemStatus.READY);
                    this.broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }

            if (StorageChecker.isStorageAvailable()) {
                NotificationCompat.Builder builder = getNotificationBuilder()
                        .setContentText("");
                // The notification goes up before the downloader starts. foregroundCount rises by
                // one here and is lowered by exactly one of the DOWNLOADED, CANCELLED or ERROR
                // results for this URI.
                this.showForeground(builder.build());
                this.activeCache.setState(fromUri, CacheItem.ItemStatus.QUEUED);
                // mkdirs returns false when the directory already exists; that result is not
                // checked, and the code carries on.
                File dir = new File(this.activeCache.getDirectory());
                dir.mkdirs();
                String tempFile = this.activeCache.getTempPath(fromUri);
                this.activeCache.setTempPath(fromUri, tempFile);

                Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra("did.chicapps.christomlin.extra.FROM_URI", fromUri);
                // TO_PATH is the final file path from the map; the temp path is only recorded on
                // the item.
                downloader.putExtra("did.chicapps.christomlin.extra.TO_PATH", this.activeCache.getFilePath(fromUri));
                downloader.putExtra("did.chicapps.christomlin.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("did.chicapps.christomlin.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache that was current when it started. The cache may
                // be switched before the result arrives, and the receiver uses this tag to route
                // that result.
                downloader.putExtra("did.chicapps.christomlin.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                downloader.putExtra("did.chicapps.christomlin.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloader.putExtra("did.chicapps.christomlin.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloader.putExtra("did.chicapps.christomlin.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloader.putStringArrayListExtra("did.chicapps.christomlin.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                this.startService(downloader);
                // From here on isDownloadPending returns true for this URI, until a result removes
                // it.
                this.addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    public final String getCachePath() {
        return (this.activeCache != null) ? this.activeCache.getDirectory() : "";
    }

    /**
     * Starts nothing for a null or empty name or for the name already loading. loadingFilename is
     * reset to empty by a LOADED result for the current name, by a matching CANCELLED, or by a
     * non-merge error, which lets a later load of that name start.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("did.chicapps.christomlin.extra.FILENAME", filename);
            this.loadingFilename = filename;
            this.startService(loader);
            // A load that was waiting for a save ends once it is started directly, so the saver
            // receiver will not start it a second time.
            if (filename.equals(pendingLoadFilename)) {
                this.pendingLoadFilename = "";
            }
        }
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent deleted = new Intent();
        deleted.setAction("did.chicapps.christomlin.AudioCache.broadcast.DELETED");
        deleted.addCategory(Intent.CATEGORY_DEFAULT);
        deleted.putExtra("did.chicapps.christomlin.extra.FROM_URI", fromUri);
        deleted.putExtra("did.chicapps.christomlin.extra.TO_PATH", path);
        this.broadcaster.sendBroadcast(deleted);
    }

    public final void setItemSaved(String fromUri, boolean save) {
        if (this.activeCache != null) {
            this.activeCache.setSaved(fromUri, save);
        }
    }

    /**
     * Sends ERROR with an empty FILE and no message, as opposed to broadcastErrorFor, which names
     * the file and the message.
     */
    final void broadcastError() {
        Intent error = new Intent();
        error.setAction("did.chicapps.christomlin.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("did.chicapps.christomlin.extra.FILE", "");
        this.broadcaster.sendBroadcast(error);
    }

    final void broadcastErrorFor(String file, String message) {
        Intent error = new Intent();
        error.setAction("did.chicapps.christomlin.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("did.chicapps.christomlin.extra.ERROR_MESSAGE", message);
        error.putExtra("did.chicapps.christomlin.extra.FILE", file);
        this.broadcaster.sendBroadcast(error);
    }

    /**
     * Null-safe for both the set, which is null whenever nothing is pending, and the URI.
     */
    final boolean isDownloadPending(String uri) {
        return this.pendingDownloads != null && uri != null && this.pendingDownloads.contains(uri);
    }

    /**
     * A plain background fetch: no overwrite, no autoplay, and no autoplay intent.
     */
    @Override
    public final boolean queueDownload(String fromUri) {
        return this.download(fromUri, false, false, null);
    }

    /**
     * Returns true once the item is known to be cached, even if the path is empty or the deletion
     * is still running in the background. The actual outcome arrives later as a DELETED or an
     * ERROR broadcast. Returns false for a null active map, an empty URI, unavailable storage, or
     * an item that is not cached.
     */
    @Override
    public final boolean deleteItem(final String fromUri) {
        if (this.activeCache != null && fromUri != null && fromUri.length() > 0) {
            if (StorageChecker.isStorageAvailable()) {
                if (this.activeCache.isCached(fromUri)) {
                    final String path = this.activeCache.getFilePath(fromUri);
                    if (path != null && path.length() > 0) {
                        // check if the file exists first
                        File file = new File(path);
                        if (file.exists()) {
                            // The callback runs when the delete attempt finishes. On success it
                            // marks the item unsaved and READY before sending DELETED, so a
                            // listener that reacts to the broadcast and queries the item sees its
                            // new state.
                            FileDeleteTask remover = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        AudioCacheService.this.activeCache.setSaved(fromUri, false);
                                        AudioCacheService.this.activeCache.setState(fromUri, CacheItem.ItemStatus.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            remover.execute(path);
                        } else {
                            // file doesn't exist, update the cache and status
                            this.activeCache.setSaved(fromUri, false);
                            this.activeCache.setState(fromUri, CacheItem.ItemStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        // Falls back to CacheItem.empty() rather than null when no map is active. The path and
        // filename getters below fall back to an empty string in the same way.
        return this.activeCache != null ? this.activeCache.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean isItemTracked(String fromUri) {
        return this.activeCache != null && this.activeCache.hasItem(fromUri);
    }

    @Override
    public final boolean isItemCached(String fromUri) {
        return this.activeCache != null && this.activeCache.isCached(fromUri);
    }

    @Override
    public final String getItemPath(String fromUri) {
        return this.activeCache != null ? this.activeCache.getFilePath(fromUri) : "";
    }

    @Override
    public final String getItemFilename(String fromUri) {
        return this.activeCache != null ? this.activeCache.getFilename(fromUri) : "";
    }

    final void broadcastLoaded(String filename) {
        Intent loaded = new Intent();
        loaded.setAction("did.chicapps.christomlin.AudioCache.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra("did.chicapps.christomlin.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(loaded);
    }

    final void broadcastCancelled(String filename) {
        Intent cancelled = new Intent();
        cancelled.setAction("did.chicapps.christomlin.AudioCache.broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra("did.chicapps.christomlin.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(cancelled);
    }

    /**
     * Returns a new binder on every bind. Because onUnbind returns true, later binds after all
     * clients have left go through onRebind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheManager>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper and receiver registration uses this, so nothing may broadcast
        // before onCreate has run.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. This one has low importance, is hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    this.getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // The constructor normally made the map already, so it is replaced only when null or when
        // it is the AudioCacheMap.EMPTY instance; either way the status listener is attached
        // below.
        if (this.activeCache == null || this.activeCache == AudioCacheMap.EMPTY) {
            this.activeCache = new AudioCacheMap(getCacheSize(), this.cacheDeleteListener);
        }
        this.activeCache.statusListener = this.internalStatusListener;

        if (this.downloaderReceiver == null) {
            // Collects all five FileDownloader results into one receiver, which tells them apart
            // by action.
            IntentFilter filter = new IntentFilter("did.chicapps.christomlin.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("did.chicapps.christomlin.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("did.chicapps.christomlin.FileDownloader.broadcast.PROGRESS");
            filter.addAction("did.chicapps.christomlin.FileDownloader.broadcast.CANCELLED");
            filter.addAction("did.chicapps.christomlin.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcaster.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("did.chicapps.christomlin.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("did.chicapps.christomlin.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("did.chicapps.christomlin.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // savingFilename is reset when the receiver is registered, so no save appears to be
            // running when the service starts.
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcaster.registerReceiver(this.saverReceiver, filter);
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("did.chicapps.christomlin.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("did.chicapps.christomlin.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("did.chicapps.christomlin.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("did.chicapps.christomlin.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // loadingFilename is reset in the same way, so the first startLoader call is not taken
            // for a repeat.
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcaster.registerReceiver(this.loaderReceiver, filter);
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("did.chicapps.christomlin.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("did.chicapps.christomlin.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("did.chicapps.christomlin.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcaster.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    /**
     * The receivers are unregistered before the final save, so results arriving during teardown
     * are not handled. savingFilename was reset to empty above, so startSaver is not blocked by an
     * earlier save of the same name. The SAVED result of this last save is not observed. Detaching
     * the listeners and nulling activeCache turns the item setters into no-ops.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcaster.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcaster.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveIfChanged();
        if (this.activeCache != null) {
            this.activeCache.statusListener = null;
            this.activeCache.deleteListener = null;
        }
        this.activeCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action; any action not listed falls through and is ignored.
     * START_NOT_STICKY means the system does not recreate the service after killing it while no
     * start requests are left.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        switch (action) {
            case "did.chicapps.christomlin.AudioCache.action.START": {
                String filename = intent.getStringExtra("did.chicapps.christomlin.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // A START without a filename leaves the current cache as it is.
                    this.switchCache(filename, false);
                }
                break;
            }
            case "did.chicapps.christomlin.AudioCache.action.SAVE_CACHE": {
                String filename = intent.getStringExtra("did.chicapps.christomlin.extra.FILENAME");
                // SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no name is given; if
                // both are empty, the saver or loader receives an empty name and does nothing.
                if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }

                boolean onlyIfChanged = intent.getBooleanExtra("did.chicapps.christomlin.extra.ONLY_IF_CHANGED", false);
                // Example: with ONLY_IF_CHANGED set, lastModifiedTime 500 and lastSavedTime 500,
                // nothing is saved; without the flag, the save always goes ahead.
                if (!onlyIfChanged || this.hasUnsavedChanges()) {
                    this.saveCache(filename);
                }

                break;
            }
            case "did.chicapps.christomlin.AudioCache.action.LOAD_CACHE": {
                String filename = intent.getStringExtra("did.chicapps.christomlin.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
                this.startLoader(filename);
                break;
            }
            case "did.chicapps.christomlin.AudioCache.action.SET_ITEM": {
                // STATUS must be an ItemStatus constant name, the same form STATUS_CHANGE
                // broadcasts carry; valueOf throws for any other string.
                this.setItemState(intent.getStringExtra("did.chicapps.christomlin.extra.FROM_URI"),
                        CacheItem.ItemStatus.valueOf(intent.getStringExtra("did.chicapps.christomlin.extra.STATUS")));
                break;
            }
            case "did.chicapps.christomlin.AudioCache.action.DOWNLOAD": {
                String fromUri = intent.getStringExtra("did.chicapps.christomlin.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("did.chicapps.christomlin.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("did.chicapps.christomlin.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("did.chicapps.christomlin.extra.AUTOPLAY_INTENT");

                this.download(fromUri, overwrite, autoplay, autoplayIntent);
                break;
            }
            case "did.chicapps.christomlin.AudioCache.action.DELETE": {
                this.deleteItem(intent.getStringExtra("did.chicapps.christomlin.extra.FROM_URI"));
                break;
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Results count as local when their cache tag equals currentFilename. A result tagged for
     * another cache is still applied to the active map if that map has the URI. Each branch then
     * lowers foregroundCount only when the download was local or still pending.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("did.chicapps.christomlin.extra.AUDIO_CACHE_FILENAME");
            // A null tag is treated as not local.
            boolean localDownload = filename != null && filename.equals(AudioCacheService.this.currentFilename);
            // Marks the item DOWNLOADING and relays the event to the app as an AudioCache
            // broadcast. It also adds the URI to the pending set, so a download that was not
            // started through download() is treated as pending when its result arrives.
            if ("did.chicapps.christomlin.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("did.chicapps.christomlin.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (localDownload || AudioCacheService.this.activeCache.hasItem(fromUri)) {
                        String path = intent.getStringExtra("did.chicapps.christomlin.extra.TO_PATH");
                        AudioCacheService.this.activeCache.setState(fromUri, CacheItem.ItemStatus.DOWNLOADING);
                        AudioCacheService.this.addPending(fromUri);
                        Intent downloading = new Intent();
                        downloading.setAction("did.chicapps.christomlin.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("did.chicapps.christomlin.extra.FROM_URI", fromUri);
                        downloading.putExtra("did.chicapps.christomlin.extra.TO_PATH", path);
                        AudioCacheService.this.broadcaster.sendBroadcast(downloading);
                    }
                }
            }
            // Returning here on a missing URI ends the whole onReceive; that is harmless because
            // each intent carries just one action.
            if ("did.chicapps.christomlin.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("did.chicapps.christomlin.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;

                if (localDownload || AudioCacheService.this.activeCache.hasItem(fromUri)) {
                    String path = intent.getStringExtra("did.chicapps.christomlin.extra.TO_PATH");
                    // The item is marked saved and DOWNLOADED before the autoplay intent fires and
                    // before DOWNLOADED is broadcast. A PendingIntent that was cancelled is
                    // skipped silently.
                    AudioCacheService.this.activeCache.setSaved(fromUri, true);
                    AudioCacheService.this.activeCache.setState(fromUri, CacheItem.ItemStatus.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("did.chicapps.christomlin.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("did.chicapps.christomlin.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }

                    // if the download corresponds to the current file, broadcast it directly, if not
                    // we need to update the right cache and broadcast this separately, to make
                    // sure it is picked up by the right consumer
                    // the current cache will be handled normally, but other caches will need
                    // to be handled by using the updater

                    boolean showingProgress = localDownload || AudioCacheService.this.isDownloadPending(fromUri);
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(fromUri, path);
                    if (showingProgress) {
                        --AudioCacheService.this.foregroundCount;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            // The save runs only when the last tracked download ends. Example:
                            // three downloads end in turn, counts 2, 1, 0, and the changes from
                            // all three are saved once, at 0, just before the notification is
                            // removed.
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                // This runs whether or not the block above also applied the result. The original
                // extras are copied and then the cache name, KEY and PATH are set, so
                // AudioCacheUpdater gets everything the downloader reported. A missing name, URI
                // or path drops the forward.
                if (!localDownload) {
                    String fromPath = intent.getStringExtra("did.chicapps.christomlin.extra.TO_PATH");
                    if (filename == null || filename.isEmpty()) return;
                    if (fromUri == null || fromUri.isEmpty()) return;
                    if (fromPath == null || fromPath.isEmpty()) return;
                    Intent updaterIntent = new Intent("did.chicapps.christomlin.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        updaterIntent.putExtras(intent.getExtras());
                    }
                    updaterIntent.putExtra("did.chicapps.christomlin.extra.AUDIO_CACHE_FILENAME", filename);
                    updaterIntent.putExtra("did.chicapps.christomlin.extra.KEY", fromUri);
                    updaterIntent.putExtra("did.chicapps.christomlin.extra.PATH", fromPath);
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }
            }
            if ("did.chicapps.christomlin.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("did.chicapps.christomlin.extra.FROM_URI");
                // Only the notification is updated; the map's item progress is not touched here.
                if (fromUri != null && fromUri.length() > 0 && (localDownload || AudioCacheService.this.activeCache.hasItem(fromUri))) {
                    long progressCount = intent.getLongExtra("did.chicapps.christomlin.extra.PROGRESS_BYTES", 0L);
                    long progressTotal = intent.getLongExtra("did.chicapps.christomlin.extra.TOTAL_BYTES", 0L);
                    final String path = intent.getStringExtra("did.chicapps.christomlin.extra.TO_PATH");
                    String f = "";
                    if (path != null) {
                        // show only the file name part of the path
                        f = path;
                        // Shows only the last path segment. Example: "/files/audio/song.mp3"
                        // becomes "song.mp3". A path without '/' is cut at its last backslash, and
                        // a path with neither separator is shown whole.
                        int i = f.lastIndexOf('/');
                        if (i < 0) {
                            i = f.lastIndexOf('\\');
                        }
                        if (i >= 0) {
                            f = f.substring(i + 1);
                        }
                    }
                    NotificationCompat.Builder builder = AudioCacheService.this.getNotificationBuilder()
                            .setContentText(f)
                            .setProgress((int) progressTotal, (int) progressCount, false);
                    // Posting with the same id that startForeground used updates the foreground
                    // notification in place.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, builder.build());
                }
            }
            // Unlike DOWNLOADED, the URI is removed from the pending set only when the download
            // counts as showing progress. A non-local URI that is no longer pending leaves the
            // count unchanged.
            if ("did.chicapps.christomlin.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("did.chicapps.christomlin.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (localDownload || AudioCacheService.this.activeCache.hasItem(fromUri))) {
                    AudioCacheService.this.activeCache.setState(fromUri, CacheItem.ItemStatus.CANCELLED);

                    boolean showingProgress = localDownload || AudioCacheService.this.isDownloadPending(fromUri);
                    if (showingProgress) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        --AudioCacheService.this.foregroundCount;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            if ("did.chicapps.christomlin.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("did.chicapps.christomlin.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (localDownload || AudioCacheService.this.activeCache.hasItem(fromUri)) {
                        AudioCacheService.this.activeCache.setState(fromUri, CacheItem.ItemStatus.ERROR);

                        String error = intent.getStringExtra("did.chicapps.christomlin.extra.ERROR_MESSAGE");
                        // A message from the downloader is forwarded with the URI as FILE; without
                        // one, the generic ERROR carrying an empty FILE is sent.
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("did.chicapps.christomlin.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("did.chicapps.christomlin.extra.ERROR_MESSAGE", error);
                            errorIntent.putExtra("did.chicapps.christomlin.extra.FILE", fromUri);
                            AudioCacheService.this.broadcaster.sendBroadcast(errorIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }

                        // Same cleanup as CANCELLED: drop the pending URI, lower the count, and
                        // save and leave the foreground state when it reaches 0.
                        boolean showingProgress = localDownload || AudioCacheService.this.isDownloadPending(fromUri);
                        if (showingProgress) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            --AudioCacheService.this.foregroundCount;
                            if (AudioCacheService.this.foregroundCount <= 0) {
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only results for savingFilename count, and any other name is ignored. SAVED sets
     * lastSavedTime to the time that save started. Every outcome clears savingFilename and starts
     * a load that was waiting in pendingLoadFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("did.chicapps.christomlin.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("did.chicapps.christomlin.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Example: a save starts at 1000 and a status change lands at 1200. SAVED then
                    // arrives at 1500. lastSavedTime becomes 1000, which is below 1200, so
                    // hasUnsavedChanges stays true and the next saveIfChanged writes again.
                    AudioCacheService.this.lastSavedTime = AudioCacheService.this.savingTime;
                    Intent saved = new Intent();
                    saved.setAction("did.chicapps.christomlin.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("did.chicapps.christomlin.extra.FILENAME", filename);
                    AudioCacheService.this.broadcaster.sendBroadcast(saved);
                    AudioCacheService.this.savingFilename = "";
                    // A load deferred into pendingLoadFilename is started here, after the save has
                    // finished.
                    if (AudioCacheService.this.pendingLoadFilename != null && AudioCacheService.this.pendingLoadFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            }
            // CANCELLED and ERROR do not touch lastSavedTime, so whatever made the map dirty stays
            // dirty.
            if ("did.chicapps.christomlin.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("did.chicapps.christomlin.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingLoadFilename != null && AudioCacheService.this.pendingLoadFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            }
            if ("did.chicapps.christomlin.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("did.chicapps.christomlin.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingLoadFilename != null && AudioCacheService.this.pendingLoadFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load. A normal load applies only if its filename is still current;
     * results for a cache switched away from are ignored. A merge-and-delete load pulls another
     * cache into the active one and then removes that cache's file and its registry entry.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("did.chicapps.christomlin.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("did.chicapps.christomlin.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("did.chicapps.christomlin.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean success = false;
                        // A merge needs a name other than currentFilename and a map registered
                        // under it. Otherwise nothing changes and LOADED is not broadcast.
                        if (filename != null && filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFilename)) {
                            AudioCacheMap newCache = getCache(filename);
                            if (newCache != null) {
                                newCache.deleteListener = AudioCacheService.this.cacheDeleteListener;
                                newCache.statusListener = AudioCacheService.this.internalStatusListener;
                                if (newCache != AudioCacheService.this.activeCache && AudioCacheService.this.activeCache != null) {
                                    newCache.mergeFrom(AudioCacheService.this.activeCache);
                                }
                                AudioCacheService.this.activeCache = newCache;
                                // The merged map now stands under currentFilename, and below the
                                // source name is flagged not found and dropped from the registry.
                                registerCache(AudioCacheService.this.currentFilename, AudioCacheService.this.activeCache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs in the background, and its
                                // empty callback ignores the result.
                                File delFile = AudioCacheService.this.getFileStreamPath(filename);
                                String path = delFile.getAbsolutePath();
                                if (delFile.exists()) {
                                    FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {

                                        }
                                    });
                                    deleter.execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                registerCache(filename, null);
                                success = true;
                            }
                        }
                        if (success) {
                            // Stamped as modified so that saveIfChanged writes the merged content
                            // under currentFilename.
                            AudioCacheService.this.lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFilename)) {
                        // switchCache with remap merges the interim map into a differently
                        // registered map for this name; when both are the same object it only
                        // re-attaches the listeners.
                        switchCache(filename, true);
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        AudioCacheService.this.lastModifiedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            // Cancellations count only for the load in progress; others are ignored.
            if ("did.chicapps.christomlin.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("did.chicapps.christomlin.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            if ("did.chicapps.christomlin.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("did.chicapps.christomlin.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("did.chicapps.christomlin.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file only sets the not-found flag. No error is
                // broadcast, and loadingFilename is left as it is. A null name returns early
                // inside markNotFound.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            if ("did.chicapps.christomlin.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("did.chicapps.christomlin.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("did.chicapps.christomlin.extra.MERGE_AND_DELETE", false);
                // Merge-mode errors are dropped silently; a normal load reports ERROR only if it
                // is the load in progress.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads tagged with a cache other than the current
     * one. Whether a result counts as showing progress depends only on the pending set, since a
     * local tag never reaches the updater.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("did.chicapps.christomlin.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("did.chicapps.christomlin.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;
                String path = intent.getStringExtra("did.chicapps.christomlin.extra.PATH");
                // Autoplay and its PendingIntent are read from this broadcast's extras; a
                // cancelled PendingIntent is skipped.
                boolean autoplay = intent.getBooleanExtra("did.chicapps.christomlin.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("did.chicapps.christomlin.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {

                        }
                    }
                }

                // Read before the removal below, as in the downloader receiver, so the count is
                // lowered only for a URI that was still pending.
                boolean showingProgress = AudioCacheService.this.isDownloadPending(fromUri);
                if (AudioCacheService.this.pendingDownloads != null) {
                    AudioCacheService.this.pendingDownloads.remove(fromUri);
                    if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                    }
                }

                // DOWNLOADED goes out whether or not the URI was pending, with the PATH that this
                // result carried.
                broadcastDownloaded(fromUri, path);
                if (showingProgress) {
                    --AudioCacheService.this.foregroundCount;
                    if (AudioCacheService.this.foregroundCount <= 0) {
                        AudioCacheService.this.foregroundCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
            // CANCELLED and ERROR send nothing to the app; they only release the pending entry and
            // the foreground count, when the URI was pending.
            if ("did.chicapps.christomlin.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("did.chicapps.christomlin.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean showingProgress = AudioCacheService.this.isDownloadPending(fromUri);
                    if (showingProgress) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        --AudioCacheService.this.foregroundCount;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

            if ("did.chicapps.christomlin.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("did.chicapps.christomlin.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean showingProgress = AudioCacheService.this.isDownloadPending(fromUri);
                    if (showingProgress) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        --AudioCacheService.this.foregroundCount;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}

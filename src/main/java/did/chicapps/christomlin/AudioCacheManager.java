package did.chicapps.christomlin;

import android.app.PendingIntent;

/**
 * What a bound client can do with the audio cache. AudioCacheService implements it and hands it
 * out through its ServiceBinder.
 */
public interface AudioCacheManager {
    /**
     * Called with the item's URI whenever an item of the active map changes.
     */
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.ItemStatus status);
    }

    void setItemProgress(String fromUri, int progress);

    void setItemStatus(String fromUri, int progress, CacheItem.ItemStatus newState);

    void setItemState(String fromUri, CacheItem.ItemStatus newState);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean queueDownload(String fromUri);

    boolean deleteItem(String fromUri);

    CacheItem getItem(String fromUri);

    boolean isItemCached(String fromUri);

    String getItemPath(String fromUri);

    String getItemFilename(String fromUri);
}

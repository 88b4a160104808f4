package did.chicapps.christomlin;

/**
 * One entry of an AudioCacheMap: the URI it was downloaded from and where its file lives.
 */
public class CacheItem {
    public enum ItemStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String uri = "";
    public String filename = "";
    public String path = "";
    public String tempPath = "";
    public ItemStatus status = ItemStatus.READY;
    public int progress;
    /**
     * True once the whole file is stored at path.
     */
    public boolean saved;

    /**
     * This stands for an item that the map doesn't track.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

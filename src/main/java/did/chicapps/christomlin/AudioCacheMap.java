package did.chicapps.christomlin;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached items keyed by URI, kept in least recently used order. The map holds at most its
 * capacity of items: adding one more drops the least recently used one and deletes its file.
 */
public class AudioCacheMap {
    /**
     * A placeholder for a service that has no map of its own yet.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onFileDeleted(String fromUri, String path, boolean success);
    }

    AudioCacheManager.StatusListener statusListener;
    DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (this.size() <= capacity) return false;
                AudioCacheMap.this.deleteFile(eldest.getValue());
                return true;
            }
        };
    }

    /**
     * An item without a file on disk is dropped silently.
     */
    private void deleteFile(CacheItem item) {
        File file = new File(item.path);
        if (item.path.length() > 0 && file.exists()) {
            boolean success = file.delete();
            if (this.deleteListener != null) {
                this.deleteListener.onFileDeleted(item.uri, item.path, success);
            }
        }
    }

    private CacheItem obtainItem(String fromUri) {
        CacheItem item = this.items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            item.uri = fromUri;
            item.filename = this.getFilename(fromUri);
            item.path = this.getFilePath(fromUri);
            this.items.put(fromUri, item);
        }
        return item;
    }

    private void statusChanged(CacheItem item) {
        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(item.uri, item.status);
        }
    }

    public synchronized void setProgress(String fromUri, int progress) {
        CacheItem item = this.obtainItem(fromUri);
        item.progress = progress;
        this.statusChanged(item);
    }

    public synchronized void setStatus(String fromUri, int progress, CacheItem.ItemStatus status) {
        CacheItem item = this.obtainItem(fromUri);
        item.progress = progress;
        item.status = status;
        this.statusChanged(item);
    }

    public synchronized void setState(String fromUri, CacheItem.ItemStatus status) {
        CacheItem item = this.obtainItem(fromUri);
        item.status = status;
        this.statusChanged(item);
    }

    public synchronized void setSaved(String fromUri, boolean saved) {
        this.obtainItem(fromUri).saved = saved;
    }

    public synchronized void setTempPath(String fromUri, String tempPath) {
        this.obtainItem(fromUri).tempPath = tempPath;
    }

    /**
     * Cached means tracked and stored whole.
     */
    public synchronized boolean isCached(String fromUri) {
        CacheItem item = this.items.get(fromUri);
        return item != null && item.saved;
    }

    public synchronized boolean hasItem(String fromUri) {
        return this.items.containsKey(fromUri);
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = this.items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public String getFilename(String fromUri) {
        String segment = Uri.parse(fromUri).getLastPathSegment();
        return segment != null ? segment : "";
    }

    /**
     * A tracked item keeps the path it was given, and any other URI is placed in getDirectory().
     */
    public synchronized String getFilePath(String fromUri) {
        CacheItem item = this.items.get(fromUri);
        return item != null ? item.path : new File(this.getDirectory(), this.getFilename(fromUri)).getPath();
    }

    /**
     * The partial download sits beside the file, as FileDownloader writes it.
     */
    public String getTempPath(String fromUri) {
        return this.getFilePath(fromUri) + ".part";
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * The other map's items are added, and they replace items of the same URI.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                this.items.put(item.uri, item);
            }
        }
    }

    /**
     * Writes every item, least recently used first, to the app's private file of that name.
     */
    public synchronized void write(Context context, String filename) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeInt(this.items.size());
            for (CacheItem item : this.items.values()) {
                out.writeUTF(item.uri);
                out.writeUTF(item.filename);
                out.writeUTF(item.path);
                out.writeUTF(item.tempPath);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
                out.writeBoolean(item.saved);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map that write stored. A missing file throws FileNotFoundException.
     */
    public static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            for (int count = in.readInt(); count > 0; --count) {
                CacheItem item = new CacheItem();
                item.uri = in.readUTF();
                item.filename = in.readUTF();
                item.path = in.readUTF();
                item.tempPath = in.readUTF();
                item.status = CacheItem.ItemStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.saved = in.readBoolean();
                map.items.put(item.uri, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
        return map;
    }
}

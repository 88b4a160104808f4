package did.chicapps.christomlin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED marks item KEY as downloaded in the cache file AUDIO_CACHE_FILENAME, which is
 * not the current one, and writes that file. It reports SAVED or ERROR, echoing the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    private LocalBroadcastManager broadcaster;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("did.chicapps.christomlin.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("did.chicapps.christomlin.extra.KEY");
        String result = "did.chicapps.christomlin.AudioCacheUpdater.broadcast.ERROR";
        try {
            // The registered map is the live one. Without it, the file is read.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = AudioCacheMap.read(this, filename);
            }
            map.setSaved(key, true);
            map.setState(key, CacheItem.ItemStatus.DOWNLOADED);
            map.write(this, filename);
            result = "did.chicapps.christomlin.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.broadcaster.sendBroadcast(FileDownloader.resultOf(intent, result));
    }
}

/*
 * Loads one cache map on the IntentService worker thread and hands it to AudioCacheService, then
 * sends one local broadcast that copies the request's extras so the sender can match the result to
 * its request.
 */
package did.chicapps.christomlin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a map and registers it under that name. It reports
 * LOADED, FILE_NOT_FOUND or ERROR, each echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcaster;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("did.chicapps.christomlin.extra.FILENAME");
        String result;
        try {
            // registerCache runs only after read returns a complete map, so a failed read leaves
            // any map already registered under that name untouched.
            AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
            result = "did.chicapps.christomlin.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            // This catch must stay ahead of the IOException one because FileNotFoundException is a
            // subclass, and a missing file prints no trace.
            result = "did.chicapps.christomlin.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "did.chicapps.christomlin.AudioCacheLoader.broadcast.ERROR";
        }
        this.broadcaster.sendBroadcast(FileDownloader.resultOf(intent, result));
    }
}

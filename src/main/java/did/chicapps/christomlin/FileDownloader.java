/*
 * Handles download requests on the IntentService worker thread. Each request streams the HTTP
 * response into a .part file beside the target and broadcasts a progress intent after every chunk.
 * The file is renamed into place only when the stream ends and no stop has been requested. An
 * IOException at any step deletes the partial file and sends ERROR with the exception text.
 * onDestroy runs on the main thread and sets the volatile stopped flag, which the worker's read
 * loop checks, and resultOf gives every broadcast the original request's extras.
 */
package did.chicapps.christomlin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time. It reports DOWNLOADING, PROGRESS while it
 * reads, then DOWNLOADED, ERROR or CANCELLED.
 */
public class FileDownloader extends IntentService {
    private LocalBroadcastManager broadcaster;
    /**
     * Set when the service is stopped. A running download ends at its next read.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Every result carries the request's extras, so a receiver can tell which download and which
     * cache file it belongs to. The cache services answer the same way.
     */
    static Intent resultOf(Intent request, String action) {
        // putExtras copies all of the request's extras into the result, so FROM_URI, TO_PATH and
        // any caller-specific keys come back unchanged.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // This is set before super.onDestroy, so a worker thread still reading stops at its next
        // loop check.
        this.stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("did.chicapps.christomlin.extra.FROM_URI");
        File toFile = new File(intent.getStringExtra("did.chicapps.christomlin.extra.TO_PATH"));
        // The partial download sits beside the file, where AudioCacheMap.getTempPath names it.
        File tempFile = new File(toFile.getPath() + ".part");
        this.broadcaster.sendBroadcast(resultOf(intent, "did.chicapps.christomlin.FileDownloader.broadcast.DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("did.chicapps.christomlin.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Only 2xx responses pass, so a 404 or 500 becomes an IOException and is reported
            // through the same error path as a network failure.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("did.chicapps.christomlin.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the part before any parameters is compared, so "text/html; charset=utf-8" is
            // checked as "text/html". A missing header or list skips the check.
            if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + contentType + " for " + fromUri);
            }
            // getContentLength returns -1 when the server sends no length, so receivers can get
            // TOTAL_BYTES of -1 while PROGRESS_BYTES grows.
            long total = connection.getContentLength();
            long count = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream, and the stopped check lets a stop end the loop
                // partway, leaving count short of total.
                for (int n = in.read(buffer); n >= 0 && !this.stopped; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    count += n;
                    this.broadcaster.sendBroadcast(resultOf(intent, "did.chicapps.christomlin.FileDownloader.broadcast.PROGRESS")
                            .putExtra("did.chicapps.christomlin.extra.PROGRESS_BYTES", count)
                            .putExtra("did.chicapps.christomlin.extra.TOTAL_BYTES", total));
                }
            } finally {
                // Both streams are closed even when a write throws, and the output is closed
                // before the rename or delete below touches the file.
                out.close();
                in.close();
            }
            if (this.stopped) {
                tempFile.delete();
                this.broadcaster.sendBroadcast(resultOf(intent, "did.chicapps.christomlin.FileDownloader.broadcast.CANCELLED"));
            } else if (tempFile.renameTo(toFile)) {
                this.broadcaster.sendBroadcast(resultOf(intent, "did.chicapps.christomlin.FileDownloader.broadcast.DOWNLOADED"));
            } else {
                throw new IOException("Unable to move " + tempFile + " to " + toFile);
            }
        } catch (IOException e) {
            // Runs for HTTP status, content type, read, write and rename failures alike, so no
            // partial file is left beside the target.
            tempFile.delete();
            this.broadcaster.sendBroadcast(resultOf(intent, "did.chicapps.christomlin.FileDownloader.broadcast.ERROR")
                    .putExtra("did.chicapps.christomlin.extra.ERROR_MESSAGE", e.toString()));
        } finally {
            // connection is still null only when opening it threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

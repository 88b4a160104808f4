package did.chicapps.christomlin;

import android.os.Environment;

public class StorageChecker {
    /**
     * The cache folder is on external storage, which can only be used while it is mounted.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

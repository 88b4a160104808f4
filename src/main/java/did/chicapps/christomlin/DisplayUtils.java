/*
 * Works out device size classes from the context's current configuration and display metrics.
 */
package did.chicapps.christomlin;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtils {
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The larger side of the screen, in dp.
     */
    public static int getLargestScreenDimension(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Dividing pixels by density gives dp, so 1920 px at density 3.0 is 640 dp.
        return Math.round(Math.max(metrics.widthPixels, metrics.heightPixels) / metrics.density);
    }
}

/*
 * Reports whether the media scanner is busy by querying its content URI for the "volume" column:
 * any returned row means a scan is running, and a null cursor counts as not running.
 */
package jp.co.cytenex.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class MediaUtil {
    public static boolean isMediaScannerRunning(Context context) {
        boolean result = false;
        ContentResolver resolver = context.getContentResolver();
        Uri uri = MediaStore.getMediaScannerUri();
        Cursor cursor = resolver.query(uri, new String [] { "volume" }, null, null, null);
        if (cursor != null) {
            try {
                result = cursor.getCount() > 0;
            } catch (Throwable e) {
                // Closes the cursor before rethrowing so a failure in getCount does not leak it.
                if (cursor != null) cursor.close();
                throw e;
            }
        }
        if (cursor != null) cursor.close();
        return result;
    }
}

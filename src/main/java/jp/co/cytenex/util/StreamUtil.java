/*
 * Reads a whole character stream into a String, taking an InputStream with the default or a named
 * charset, or a raw resource. Each path ends in slurp(InputStreamReader), which closes the reader
 * and so the stream it wraps.
 */
package jp.co.cytenex.util;

import android.content.res.Resources;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamUtil {
    public static String slurp(final InputStream is) throws IOException {
        // Decodes with the platform default charset.
        return slurp(new InputStreamReader(is));
    }

    public static String slurp(final InputStream is, final String charset) throws IOException {
        return slurp(new InputStreamReader(is, charset));
    }

    public static String slurpRawResource(final Resources res, final int resId) {
        try {
            return slurp(res.openRawResource(resId));
        } catch (IOException e) {
            Log.e("StreamUtil", "error reading raw resource", e);
            // Only IOException is caught; it is logged and turned into null, so callers must check
            // for null.
            return null;
        }
    }

    public static String slurp(InputStreamReader is) throws IOException {
        final StringBuffer sb = new StringBuffer();
        final char[] buffer = new char[8 * 1024];
        int n = 0;
        try {
            while ((n = is.read(buffer)) != -1) {
                sb.append(buffer, 0, n);
            }
        } finally {
            // Closes even when read throws, so the caller gives up the stream on every call.
            is.close();
        }
        return sb.toString();
    }
}

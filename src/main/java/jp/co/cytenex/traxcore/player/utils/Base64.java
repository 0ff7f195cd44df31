package jp.co.cytenex.traxcore.player.utils;

/**
 * Base64 through android.util.Base64.
 */
public class Base64 {

    /**
     * URL and file name safe alphabet ('-' and '_' for '+' and '/'), on one line; the '='
     * padding only when doPadding is true.
     */
    public static String encodeWebSafe(byte[] source, boolean doPadding) {
        int flags = android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP;
        if (!doPadding) {
            // For example, 4 bytes give 8 characters with padding (ending in "==") and 6 without.
            flags |= android.util.Base64.NO_PADDING;
        }
        return android.util.Base64.encodeToString(source, flags);
    }
}

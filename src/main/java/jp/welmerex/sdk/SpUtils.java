/*
 * Static helpers for the SDK: SHA-1 hex hashing, string concatenation, lenient integer and date
 * parsing, and a connectivity check. The append and parse methods reuse static buffers and
 * formatters. They are synchronized so that two callers never mix their state in those shared
 * objects.
 */
package jp.welmerex.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

final class SpUtils {

    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String SERVER_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Reused by append under the class lock. Never hand this builder out, because the next call
     * overwrites its contents.
     */
    private static StringBuilder sStringAppender = new StringBuilder();
    /**
     * SimpleDateFormat and ParsePosition hold mutable state, so each formatter and position pair
     * is only touched inside a synchronized method.
     */
    private static final SimpleDateFormat sServerTimeParser = new SimpleDateFormat(SERVER_TIME_FORMAT);
    private static final ParsePosition sServerTimePosition = new ParsePosition(0);
    private static final SimpleDateFormat sDateParser = new SimpleDateFormat(DATE_FORMAT);
    private static final ParsePosition sDatePosition = new ParsePosition(0);

    private SpUtils() {
    }

    public static String SHA1(String s) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        // ISO-8859-1 encodes one byte per char, so s.length() equals the byte count; a char
        // outside that set becomes a single replacement byte.
        sha1.update(s.getBytes("iso-8859-1"), 0, s.length());
        return convertToHex(sha1.digest());
    }

    /**
     * Produces lowercase hex, two chars per byte, so a 20-byte SHA-1 digest gives 40 chars; for
     * the byte 0xAF the nibbles 10 and 15 give "af".
     */
    private static String convertToHex(byte[] data) {
        final StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            // the high nibble of each byte is written first, then the low one
            for (int shift = 4; shift >= 0; shift -= 4) {
                int halfbyte = (b >>> shift) & 0x0F;
                // Masking with 0x0F keeps halfbyte in 0..15 even though >>> on a negative byte
                // sign-extends first, so only 0-9 and a-f can appear.
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
            }
        }
        return buf.toString();
    }

    public synchronized static String append(String... args) {
        // Clears the previous result first; with no args the method returns "".
        sStringAppender.setLength(0);
        for (String s : args) {
            sStringAppender.append(s);
        }
        return sStringAppender.toString();
    }

    /**
     * Returns the SHA-1 hex of s, or "" if hashing throws; a null s also ends up in the catch.
     */
    public static String encryptId(String s) {
        try {
            return SHA1(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Null, empty or non-numeric text gives defValue; for example "42" returns 42, while "4x" or
     * "3000000000" returns defValue.
     */
    public static int intValue(String value, int defValue) {
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public static boolean isEmptyString(String s) {
        return s == null || s.equals("");
    }

    public static boolean isNetworkAvailable(Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, hence the null check before
        // isAvailable.
        return activeNetwork != null && activeNetwork.isAvailable();
    }

    /**
     * Parses from index 0 in "yyyy-MM-dd HH:mm:ss" form and returns null if the text doesn't
     * match; text after a matched prefix is ignored. The index must be reset because the previous
     * call left it at the end of its input.
     */
    public synchronized static Date parseServerTime(String s) {
        sServerTimePosition.setIndex(0);
        return sServerTimeParser.parse(s, sServerTimePosition);
    }

    /**
     * Same as parseServerTime, but for the "yyyy-MM-dd" form with its own formatter and position.
     */
    public synchronized static Date parseDate(String s) {
        sDatePosition.setIndex(0);
        return sDateParser.parse(s, sDatePosition);
    }
}

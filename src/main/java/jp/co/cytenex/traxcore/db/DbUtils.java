/*
 * Static helpers shared by the database layer: typed Cursor reads, content-URI rewriting, string
 * joining and splitting, and locating the database file. Each Cursor getter turns a missing column
 * (index -1) or a NullPointerException into a fixed default instead of failing. URIs for
 * asynchronous or read-only access carry one extra leading path segment, which the convertTo
 * methods add and the convertFrom methods strip by length. getDatabaseFile resolves the database
 * in order: the app's own database path, then a copy from main storage, then an empty location.
 */
package jp.co.cytenex.traxcore.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.domain.BaseObject;
import jp.co.cytenex.traxcore.storage.Storage;

import org.apache.commons.io.FileUtils;

public class DbUtils {

    // Logger
    private static final Logger log = new Logger(DbUtils.class.getSimpleName(), true);
    /**
     * Path prefixes that mark a URI as async or read-only. convertFromAsyncUri and
     * convertFromReadOnlyUri strip them by their lengths, 6 and 9, so changing either string also
     * requires changing those substrings.
     */
    public static final String ASYNC = "/async";
    public static final String READ_ONLY_DB = "/readonly";
    /**
     * Placeholder for an id inside URI templates; replaceId fills one occurrence at a time.
     */
    public static final String NUMBER_SIGN = "#";
    public static final String SLASH_NUMBER_SIGN = "/" + NUMBER_SIGN;
    /**
     * ";" joins domain lists and stringToArray splits on it, so joined values round-trip only if
     * no element contains a ";".
     */
    public static final String DEFAULT_EDIT_SEPARATOR = ";";
    public static final String DEFAULT_SEPARATOR = ", ";

    private DbUtils() {
    }

    /**
     * Writes column names separated by ", ", skips null entries and ends with a space so that a
     * following keyword such as FROM can be appended directly. For example, {"_id", "title"} gives
     * "_id, title ".
     */
    public static void appendColumns(StringBuilder s, String[] columns) {
        int n = columns.length;

        for (int i = 0; i < n; i++) {
            String col = columns[i];
            if (col != null) {
                if (i > 0) {
                    s.append(DEFAULT_SEPARATOR);
                }
                s.append(col);
            }
        }
        s.append(' ');
    }

    /**
     * Returns the path unchanged; pathToUrlString passes plain paths through here.
     */
    public static String appendStorageToPath(String filePath) {
        return filePath;
    }

    /**
     * Ids fill the "#" placeholders from left to right. For example, "playlists/#/items/#" with 3
     * and 7 becomes "playlists/3/items/7" before the fixed content prefix is added. Extra ids with
     * no "#" left change nothing.
     */
    public static String completeUriString(String uriNumberSignString, Long... ids) {
        String uriString = uriNumberSignString;
        for (Long id : ids) {
            uriString = replaceId(uriString, id);
        }
        return "content://pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider/" + uriString;
    }

    public static Uri convertFromAsyncUri(Uri uri) {
        String pathString = uri.getPath().substring(6);

        return Uri.parse(uri.getScheme() + "://" + uri.getAuthority() + pathString);
    }

    /**
     * Same as convertFromAsyncUri, but cuts the 9 characters of "/readonly".
     */
    public static Uri convertFromReadOnlyUri(Uri uri) {
        String pathString = uri.getPath().substring(9);

        return Uri.parse(uri.getScheme() + "://" + uri.getAuthority() + pathString);
    }

    public static Uri convertToAsyncUri(Uri uri) {

        String pathString = uri.getPath();

        return Uri.parse(uri.getScheme() + "://" + uri.getAuthority() + ASYNC + pathString);
    }

    public static Uri convertToReadOnlyUri(Uri uri) {

        String pathString = uri.getPath();

        return Uri.parse(uri.getScheme() + "://" + uri.getAuthority() + READ_ONLY_DB + pathString);
    }

    /**
     * Only makes sure the parent directory exists and returns the path. No file is created here;
     * the first open or copy writes it.
     */
    public static File createEmptyDatabaseFile(Context context) {
        log.d("Create empty database file");
        File dbFile = context.getDatabasePath("mmstore.db");
        if (!dbFile.getParentFile().exists()) {
            dbFile.getParentFile().mkdirs();
        }
        return dbFile;
    }

    /**
     * Removes both the main database file and the modification database file. The results of
     * delete() are ignored, so a missing file is not an error.
     */
    public static void deleteDatabase(Context context) {
        context.getDatabasePath("mmstore.db").delete();
        context.getDatabasePath("mmmodif.db").delete();
    }

    /**
     * Joins each element's toStringValue() with ";". An empty list gives "".
     */
    public static String domainListToStringValue(List<? extends BaseObject> domainList) {
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < domainList.size(); i++) {
            if (i > 0) {
                buffer.append(DEFAULT_EDIT_SEPARATOR);
            }
            buffer.append(domainList.get(i).toStringValue());
        }
        return buffer.toString();
    }

    /**
     * Like domainListToStringValue, but uses toString() of each element.
     */
    public static String domainListToString(List<? extends BaseObject> domainList) {
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < domainList.size(); i++) {
            if (i > 0) {
                buffer.append(DEFAULT_EDIT_SEPARATOR);
            }
            buffer.append(domainList.get(i).toString());
        }
        return buffer.toString();
    }

    /**
     * Copies the database from main storage into the app's database path. Returns null when
     * storage is unavailable, when there is no source file, or when the copy fails; a partial copy
     * is deleted so that a later call does not find a half-written file.
     */
    private static File findAndCopyExternalDatabaseFile(Context context) {

        if (!Storage.isMainStorageAvailable(context)) {
            log.d("External DB not found. Storage not mounted.");
            return null;
        }

        File storagePartFile = new File(Storage.getMainStorage(context).getDatabaseDir() + "/" + "mmstore.db");
        if (!storagePartFile.exists()) {
            log.d("External DB not found.");
            return null;
        }

        File tempDbFile = null;
        try {
            tempDbFile = DbUtils.createEmptyDatabaseFile(context);
            FileUtils.copyFile(storagePartFile, tempDbFile);
        } catch (IOException e) {
            if (tempDbFile != null && tempDbFile.exists()) {
                tempDbFile.delete();
            }
            tempDbFile = null;
            log.e(e, false);
        }

        //return copied file
        return (tempDbFile == null || !tempDbFile.exists()) ? null : tempDbFile;
    }

    /**
     * Returns null both for a missing column and for a NullPointerException thrown by the cursor.
     */
    public static byte[] getBlob(Cursor cur, int index) {
        byte[] result = null;
        if (index != -1) {
            try {
                result = cur.getBlob(index);

            } catch (NullPointerException e) {
                log.d("Value of " + index + ". column is null.");
                return null;
            }
        }
        return result;
    }

    public static byte[] getBlob(Cursor cur, String key) {
        int index = cur.getColumnIndex(key);
        return getBlob(cur, index);
    }

    /**
     * Fallback chain: use the existing local file; otherwise copy one from main storage; otherwise
     * return the empty location from createEmptyDatabaseFile. The result is therefore never null,
     * but it may point to a file that does not exist yet.
     */
    public static File getDatabaseFile(Context context) {
        File syncDatabaseFile = context.getDatabasePath("mmstore.db");
        if (syncDatabaseFile == null || !syncDatabaseFile.exists()) {
            log.e("Database file doesn't exist");
            syncDatabaseFile = findAndCopyExternalDatabaseFile(context);
            if (syncDatabaseFile == null) {
                syncDatabaseFile = createEmptyDatabaseFile(context);
            }
        }
        return syncDatabaseFile;
    }

    /**
     * Returns -1 for a missing column or a NullPointerException.
     */
    public static double getDouble(Cursor cur, int index) {
        double result = -1;
        if (index != -1) {
            try {
                result = cur.getDouble(index);

            } catch (NullPointerException e) {
                log.d("Value of " + index + ". column is null.");
                return -1;
            }
        }
        return result;
    }

    public static double getDouble(Cursor cur, String key) {
        int index = cur.getColumnIndex(key);
        return getDouble(cur, index);
    }

    /**
     * Returns the getId() of each object, in list order.
     */
    public static ArrayList<Long> getIds(List<? extends BaseObject> domain) {
        ArrayList<Long> playlistIds = new ArrayList<>();
        for (BaseObject baseObject : domain) {
            playlistIds.add(baseObject.getId());
        }
        return playlistIds;
    }

    /**
     * @param cur       cursor to get id from.
     * @param positions array of record's positions within cursor
     * @return array of ids
     */
    public static long[] getIdsFromPositions(Cursor cur, int[] positions) {
        return getLongArrayFromPositions(cur, positions, "_id");
    }

    /**
     * Returns -1 for a missing column or a NullPointerException.
     */
    public static int getInt(Cursor cur, int index) {
        int result = -1;
        if (index != -1) {
            try {
                result = cur.getInt(index);

            } catch (NullPointerException e) {
                log.d("Value of " + index + ". column is null.");
                return -1;
            }
        }
        return result;
    }

    public static int getInt(Cursor cur, String key) {
        int index = cur.getColumnIndex(key);
        return getInt(cur, index);
    }

    /**
     * The ternary mixes int -1 with long, so the missing-column result is boxed as Long -1 and
     * never as null. Use getLongNull to tell NULL apart from a value.
     */
    public static Long getLong(Cursor cur, int index) {
        Long result;
        try {
            result = (index == -1) ? -1 : cur.getLong(index);

        } catch (NullPointerException e) {
            log.d("Value of " + index + ". column is null.");
            return -1L;
        }
        return result;
    }

    public static Long getLong(Cursor cur, String key) {
        int index = cur.getColumnIndex(key);
        return getLong(cur, index);
    }

    /**
     * Reads idColumn from each requested position. A position the cursor cannot move to is logged
     * and skipped without advancing i, so later values move forward and the unused tail of the
     * array stays 0. The cursor is left on the last position that was reached.
     */
    public static long[] getLongArrayFromPositions(Cursor cur, int[] positions, String idColumn) {
        long[] longArray = new long[positions.length];
        int index = cur.getColumnIndex(idColumn);
        int i = 0;
        for (int position : positions) {
            if (cur.moveToPosition(position)) {
                longArray[i] = cur.getLong(index);
                ++i;
            } else log.e("Cannot move to position in cursor to get value");
        }
        return longArray;
    }

    /**
     * Checks getString() for null first, because a SQL NULL read through getLong() does not come
     * back as null. Returns null for a missing column, a NULL value or a NullPointerException.
     */
    public static Long getLongNull(Cursor cur, int index) {
        Long result = null;
        if (index != -1) {
            if (cur.getString(index) != null) {
                try {
                    result = cur.getLong(index);
                } catch (NullPointerException e) {
                    log.d("Value of " + index + ". column is null.");
                    return null;
                }
            }
        }
        return result;
    }

    public static Long getLongNull(Cursor cur, String key) {
        int index = cur.getColumnIndex(key);
        return getLongNull(cur, index);
    }

    /**
     * Parses the given path segment as a decimal long and throws NumberFormatException if it is
     * not one.
     */
    public static long getPathSegments(Uri uri, int segment) {
        String idString = uri.getPathSegments().get(segment);
        return Long.valueOf(idString).longValue();
    }

    public static String getString(Cursor cur, int index) {
        String result = null;
        if (index != -1) {
            try {
                result = cur.getString(index);

            } catch (NullPointerException e) {
                log.d("Value of " + index + ". column is null.");
                return null;
            }

        }
        return result;
    }

    public static String getString(Cursor cur, String key) {
        int index = cur.getColumnIndex(key);
        return getString(cur, index);
    }

    /**
     * Builds the path in main storage for the database file name plus an optional suffix, with
     * null meaning no suffix. Returns null when storage is not available. The file is not checked
     * for existence.
     */
    public static File getSyncDatabaseFile(Context context, String suffix) {
        if (!Storage.isMainStorageAvailable(context)) {
            log.d("Sync database file cannot be obtained. Storage not mounted.");
            return null;
        }

        return new File(Storage.getMainStorage(context).getDatabaseDir() + "/" + "mmstore.db" + (suffix == null ? "" : suffix));
    }

    /**
     * The id is expected in the third path segment. Long.decode also accepts hex ("0x1F", "#1F")
     * and a leading 0 as octal. A non-numeric segment gives null.
     */
    public static Long getUsualIdFromUri(Uri uri) {
        try {
            return Long.decode(uri.getPathSegments().get(2));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static boolean isAsyncUri(Uri uri) {
        return uri.getPath().startsWith(ASYNC);
    }

    public static boolean isReadOnlyUri(Uri uri) {
        return uri.getPath().startsWith(READ_ONLY_DB);
    }

    /**
     * Appends str to strValue using ", ".
     */
    public static String joinToString(String strValue, String str) {
        return joinToString(strValue, str, DEFAULT_SEPARATOR);
    }

    /**
     * A null strValue returns str alone, and an empty strValue gets no separator. For example,
     * ("a", "b") gives "a, b", ("", "b") gives "b" and (null, "b") gives "b".
     */
    public static String joinToString(String strValue, String str, String separator) {
        if (strValue == null)
            return str;
        if (strValue.length() > 0)
            strValue += separator;

        return strValue + str;
    }

    public static String joinToString(List<String> strings) {
        return joinToString(strings, DEFAULT_SEPARATOR);
    }

    public static String joinToString(List<String> strings, String separator) {
        StringBuffer strBuffer = new StringBuffer();
        boolean isFirst = true;
        for (String s : strings) {
            if (!isFirst) {
                strBuffer.append(separator);
            }
            strBuffer.append(s);
            isFirst = false;
        }
        return strBuffer.toString();
    }

    /**
     * Entries with a null value are left out, and the rest are written as key="value" in the map's
     * iteration order. For example, {a=1, b=null} gives a="1".
     */
    public static String joinToString(Map<String, Object> map) {
        StringBuffer strBuffer = new StringBuffer();
        boolean isFirst = true;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (entry.getValue() != null) {
                if (!isFirst) {
                    strBuffer.append(DEFAULT_SEPARATOR);
                } else {
                    isFirst = false;
                }
                strBuffer.append(entry.getKey() + "=\"" + entry.getValue() + "\"");
            }
        }
        return strBuffer.toString();
    }

    /**
     * StringBuffer.append writes null elements as the text "null".
     */
    public static String joinToString(Object... strings) {
        StringBuffer strBuffer = new StringBuffer();
        boolean isFirst = true;
        for (Object s : strings) {
            if (!isFirst) {
                strBuffer.append(DEFAULT_SEPARATOR);
            }
            strBuffer.append(s);
            isFirst = false;
        }
        return strBuffer.toString();
    }

    /**
     * LocalBroadcastManager delivers the action only to receivers registered in this app process.
     */
    public static void notifyDatabaseChange(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("jp.co.cytenex.traxcore.storage.StorageObserverService.PUBLISH_DATABASE_ACTION"));
    }

    public static String pathToUrlString(String plainPath) {
        if (plainPath == null || plainPath.equals("")) {
            return null;
        }
        if (plainPath.contains("://")) {
            return plainPath;
        }
        return "file://" + DbUtils.appendStorageToPath(plainPath);

    }

    /**
     * A null or empty projection selects every column as "* ". Otherwise appendColumns writes the
     * list, and both results end with a space.
     */
    public static String projectionToStr(String[] projection) {
        StringBuilder s = new StringBuilder();
        if (projection != null && projection.length != 0) {
            appendColumns(s, projection);
        } else {
            s.append("* ");
        }

        return s.toString();
    }

    public static String removeStorageFromPath(String filePath) {
        return filePath;
    }

    public static void removeStorageFromPath(ContentValues values, String fieldName) {
    }

    /**
     * replaceFirst treats "#" as a regular expression, which matches the literal character, so
     * only the leftmost placeholder is replaced.
     */
    public static String replaceId(String uriNumberSignString, Long id) {
        return uriNumberSignString.replaceFirst(NUMBER_SIGN, Long.toString(id));
    }

    /**
     * split() drops trailing empty strings, so "a;b;" gives ["a", "b"]. A null value gives null.
     */
    public static String[] stringToArray(String value) {
        if (value == null)
            return null;
        return value.split(DEFAULT_EDIT_SEPARATOR);
    }

}

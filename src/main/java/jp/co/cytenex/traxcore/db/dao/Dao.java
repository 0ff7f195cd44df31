package jp.co.cytenex.traxcore.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.MediaMonkeyStore;
import jp.co.cytenex.traxcore.db.TransactionManager;
import jp.co.cytenex.traxcore.db.domain.BaseObject;
import jp.co.cytenex.traxcore.db.domain.Composer;

/**
 * Helper class for creating database queries.
 */
abstract public class Dao {

    /**
     * Joins the values of one column across all cursor rows; used by the two-argument
     * cursorToString.
     */
    public static final String DEFAULT_SEPARATOR = ", ";
    /**
     * Separator for multi-value fields in editable text; only declared here, no method of this
     * class uses it.
     */
    public static final String DEFAULT_EDIT_SEPARATOR = ";";
    public static final String MEDIA_MONKEY_STORE = "MediaMonkeyStore";
    public static final String MEDIA_STORE = "MediaStore";

    /**
     * The second argument is passed as true; its meaning is fixed by Logger.
     */
    private static final Logger log = new Logger(Dao.class.getSimpleName(), true);

    public interface IDatabaseProjection {
        /**
         * Converts projection to the String[]
         *
         * @return String array to be used as a query projection
         */
        String[] getProjectionStringArray();
    }

    public interface IMergedDatabaseProjection extends IDatabaseProjection {
        /**
         * Converts projection to the String[], represents inner joined second table.
         *
         * @return String array or null if the projection doesn't have second table.
         */
        String[] getMergedProjectionStringArray();
    }

    /**
     * When true, insert() and convertUriIfAsync() rewrite URIs through DbUtils.convertToAsyncUri.
     */
    protected boolean isAsync;

    /**
     * When true, convertUriIfReadOnly() rewrites URIs through DbUtils.convertToReadOnlyUri; off by
     * default.
     */
    protected boolean mIsReadOnly = false;

    /**
     * Converts URI to read-only URI if read only mode is enabled.
     *
     * @param uri the source URI
     * @return converted URI
     */
    public Uri convertUriIfReadOnly(Uri uri) {
        if (mIsReadOnly) {
            return DbUtils.convertToReadOnlyUri(uri);
        } else {
            return uri;
        }
    }

    /**
     * Converts URI to the asynchronous URI if asynchronous mode is enabled.
     *
     * @param uri the source URI
     * @return converted URI
     */
    public Uri convertUriIfAsync(Uri uri) {
        if (isAsync) {
            return DbUtils.convertToAsyncUri(uri);
        } else {
            return uri;
        }
    }

    /**
     * Closes cursor (if it isn't null)
     *
     * @param cursor cursor
     */
    public static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Moves a Cursor to the first position and checks if it's not empty.
     *
     * @param cursor Cursor
     * @return cursor argument if the Cursor is not empty or null in other cases
     */
    public static Cursor moveToFirst(Cursor cursor) {
        if (cursor == null) {
            return null;
        } else {
            // An empty cursor is closed here, so a null result means there is nothing left to
            // close.
            if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            } else {
                return cursor;
            }
        }
    }

    /**
     * Moves a Cursor to the specific position and checks if it's not empty.
     *
     * @param cursor   Cursor
     * @param position row number
     * @return cursor argument if the Cursor is not empty or null in other cases
     */
    public static Cursor moveToPosition(Cursor cursor, int position) {
        if (cursor == null) {
            return null;
        } else {
            // An out-of-range position closes the cursor just as an empty result does; callers
            // must not use it after a null return.
            if (!cursor.moveToPosition(position)) {
                cursor.close();
                return null;
            } else {
                return cursor;
            }
        }
    }


    /**
     * Compares two lists for equality.
     * Objects order in the list doesn't matter.
     *
     * @param l1  first list
     * @param l2  second list
     * @param <T> objects type
     * @return True or False
     */
    public static <T extends BaseObject> boolean compare(List<T> l1, List<T> l2) {
        // A null list counts as equal to an empty list, so null vs [] gives true.
        if (l1 == null) {
            return l2 == null || l2.isEmpty();
        }
        if (l2 == null) {
            return l1.isEmpty();
        }
        // Matching sizes plus every l1 item found in l2 stands for equality; duplicates are not
        // counted, so [a,a,b] vs [a,b,b] gives true.
        if (l1.size() != l2.size()) {
            return false;
        }
        for (T o1 : l1) {
            if (!l2.contains(o1)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks whether the list contains an item with the same id as the given object.
     *
     * @param list list to search
     * @param item object whose id is looked for
     * @return True or False
     */
    public static boolean containsItemById(List<Composer> list, BaseObject item) {
        // Ids are compared with equals(), so item.getId() must be non-null for each listItem; a
        // null list throws.
        for (BaseObject listItem : list) {
            if (listItem.getId().equals(item.getId())) {
                return true;
            }
        }
        return false;
    }

    public static String cursorToString(Cursor cursor, String colName) {
        return cursorToString(cursor, colName, DEFAULT_SEPARATOR);
    }

    public static String cursorToString(Cursor cursor, String colName, String separator) {
        String result;
        StringBuilder builder = new StringBuilder();
        // moveToFirst rewinds the cursor, so the whole result is joined even after it was moved.
        // The cursor is left open.
        if (cursor != null && cursor.moveToFirst()) {
            int colIndex = cursor.getColumnIndex(colName);
            do {
                // A null column value is appended as the text "null".
                builder.append(cursor.getString(colIndex));
            } while (cursor.moveToNext() && builder.append(separator) != null);
            result = builder.toString();
        } else {
            result = "";
        }
        return result;
    }

    /**
     * Executes direct native sql query
     *
     * @param context       application context
     * @param query         db query
     * @param selectionArgs args
     * @return Cursor with result
     */
    public static Cursor directQuery(Context context, String query, String[] selectionArgs) {
        // Passing a null projection requests all columns; the SQL goes in the selection argument.
        return context.getContentResolver().query(MediaMonkeyStore.QUERY_URI, null, query, selectionArgs, null);
    }

    /**
     * Executes direct native sql exec
     *
     * @param context       application context
     * @param query         db query
     * @param selectionArgs args
     */
    public static void execSQL(Context context, String query, String[] selectionArgs) {
        if (selectionArgs != null) {
            // The exec URI takes no separate args, so they are put into the SQL text before
            // sending.
            query = bindArgs(query, selectionArgs);
        }
        // The SQL text goes in as the selection of an update call with null values.
        context.getContentResolver().update(MediaMonkeyStore.EXEC_SQL_URI, null, query, null);
    }

    private static String bindArgs(String query, String[] args) {
        StringBuilder sb = new StringBuilder();
        int argIndex = 0;
        for (int i = 0; i < query.length(); i++) {
            char c = query.charAt(i);
            // Each '?' takes the next arg, quoted by appendEscapedSQLString. Any '?' beyond the
            // arg count stays literal, including one inside a quoted literal. "a=? AND b=?" with
            // {"x"} gives "a='x' AND b=?".
            if (c == '?' && argIndex < args.length) {
                DatabaseUtils.appendEscapedSQLString(sb, args[argIndex++]);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Reads id values from the cursor and closes it
     *
     * @param cursor ids cursor
     * @return list of Long ids
     */
    public static List<Long> getIdsFromCursorAndClose(Cursor cursor) {
        return getIdsFromCursorAndClose(cursor, "_id");
    }

    /**
     * Reads id values from the cursor and closes it
     *
     * @param cursor     ids cursor
     * @param idCollName column name
     * @return list of Long ids
     */
    public static List<Long> getIdsFromCursorAndClose(Cursor cursor, String idCollName) {
        List<Long> items = new ArrayList<>();
        try {
            // Reassigning lets the finally block close the same cursor; moveToFirst has already
            // closed an empty one.
            cursor = moveToFirst(cursor);
            if (cursor == null) {
                return items;
            }
            do {
                items.add(BaseObject.getLong(cursor, idCollName));
            } while (cursor.moveToNext());
        } finally {
            closeCursor(cursor);
        }
        return items;
    }

    /**
     * Reads key/value pairs from the cursor and closes it
     *
     * @param cursor     ids cursor
     * @param keyName    column name
     * @param valueCollName column name
     * @return map of Long ids
     */
    public static Map<Long, Long> getMapFromCursorAndClose(Cursor cursor, String keyName, String valueCollName) {
        Map<Long, Long> items = new HashMap<>();
        try {
            cursor = moveToFirst(cursor);
            if (cursor == null) {
                return items;
            }
            do {
                // A repeated key keeps the value of its last row.
                items.put(BaseObject.getLong(cursor, keyName), BaseObject.getLong(cursor, valueCollName));
            } while (cursor.moveToNext());
        } finally {
            closeCursor(cursor);
        }
        return items;
    }

    /**
     * Executes async operation "BEGIN", @see MediaMonkeyStore.Operation
     *
     * @param context Context
     */
    public static void begin(Context context) {
        context.getContentResolver().insert(MediaMonkeyStore.Operation.BEGIN_URI, null);
    }

    /**
     * Executes async operation "END TRANSACTION", @see MediaMonkeyStore.Operation
     *
     * @param context Context
     */
    public static void endTransaction(Context context) {
        context.getContentResolver().insert(MediaMonkeyStore.Operation.END_TRANSACTION_URI, null);
    }

    /**
     * Executes async operation "COMMIT", @see MediaMonkeyStore.Operation
     *
     * @param context Context
     */
    public static void commit(Context context) {
        context.getContentResolver().insert(MediaMonkeyStore.Operation.COMMIT_URI, null);
    }

    private static void synchroInit(Cursor initCursor, Logger logger, String dataName, String storeName) {
        // A null cursor means the query failed. This is thrown as an error; an empty cursor is
        // only logged.
        if (initCursor == null) {
            throw new SQLException("Cannot get " + dataName + " data from " + storeName);
        }
        // moveToFirst also rewinds the cursor before the caller reads it.
        logger.d(initCursor.moveToFirst()
                ? storeName + " " + dataName + " contains " + initCursor.getCount() + " rows"
                : storeName + " " + dataName + " is empty");
    }

    protected static void synchroInit(Cursor initCursor, Logger logger, String dataName) {
        synchroInit(initCursor, logger, dataName, MEDIA_MONKEY_STORE);
    }

    protected static void synchroInitMs(Cursor initCursor, Logger logger, String dataName) {
        synchroInit(initCursor, logger, dataName, MEDIA_STORE);
    }

    public static Cursor loadCursor(Context context, Uri uri) {
        return loadCursor(context, uri, null);
    }

    /**
     * Returns null for an empty result, or else a cursor on its first row that the caller must
     * close.
     */
    public static Cursor loadCursor(Context context, Uri uri, IDatabaseProjection projection) {
        return moveToFirst(context.getContentResolver().query(
                uri
                , projection == null ? null : projection.getProjectionStringArray()
                , null // Selection.
                , null // Selection args (none).
                , null // Sort order.
        ));
    }

    protected static <T> T loadInDbThread(Context context, TransactionManager.TransactionCallback<T> callback) {
        // The false flag is passed through to doInBackground; its meaning lies in
        // TransactionManager.
        return TransactionManager.getInstance(context).doInBackground(false, callback);
    }

    public interface OnPostDeleteCallback {
        void onDelete(boolean ok);
    }

    /**
     * Inserts the values at the given URI.
     *
     * @param context of the calling application
     * @param uri     uri for insert
     * @param values  the row to insert
     */
    public void insert(Context context, Uri uri, ContentValues values) {
        // Only the async flag is applied here. The read-only flag does not affect inserts.
        context.getContentResolver().insert(convertUriIfAsync(uri), values);
    }

}

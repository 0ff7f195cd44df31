/*
 * Reads, inserts and updates rows of the info table. update has no where clause, so it changes
 * every row at once, and both update and insert throw SQLException when nothing was written.
 */
package jp.co.cytenex.traxcore.db.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import jp.co.cytenex.traxcore.db.store.InfoStore;

public class InfoProvider extends Provider {
    private static final String TABLE_NAME = "info";

    /**
     * Applies values to every row; a result of 0 means the table was empty or the write failed,
     * and checkDatabaseExist runs before the exception is thrown.
     */
    public static int update(final SQLiteDatabase database, final ContentValues values) {
        final int result = database.update(TABLE_NAME, values, null, null);
        if (result <= 0) {
            checkDatabaseExist(database);
            throw new SQLException("Failed to update row in " + TABLE_NAME);
        }
        return result;
    }

    public static Uri insert(final SQLiteDatabase database, final ContentValues values) {
        final long id = database.insert(TABLE_NAME, "db_version", values);
        if (id <= 0) {
            checkDatabaseExist(database);
            throw new SQLException("Failed to insert row into " + TABLE_NAME);
        }
        return ContentUris.withAppendedId(InfoStore.CONTENT_URI, id);
    }

    /**
     * Returns all info rows with the given projection, in no particular order.
     */
    public static Cursor load(final SQLiteDatabase database, final String[] projection) {
        return database.query(TABLE_NAME, projection, null, null, null, null, null);
    }

}

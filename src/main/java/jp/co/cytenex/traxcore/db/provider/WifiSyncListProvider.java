/*
 * Static access to the wifisynclist table. insert returns a content URI for the new row or throws,
 * delete passes the where clause straight to the table, and query reads the table only for the
 * WIFISYNCLIST URI code.
 */
package jp.co.cytenex.traxcore.db.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import jp.co.cytenex.traxcore.db.MediaUriMatcher;
import jp.co.cytenex.traxcore.db.store.WifiSyncListStore;

public class WifiSyncListProvider extends Provider {

	private static final String TABLE_NAME = "wifisynclist";

	public static Uri insert(SQLiteDatabase db, ContentValues values) {
		log.d("DB_DEBUG", "WifiSyncList insert - start");
		// "_index" lets an empty values set still insert a row.
		long rowId = db.insert(TABLE_NAME, "_index", values);
		log.d("DB_DEBUG", "WifiSyncList insert - end");
		// SQLiteDatabase.insert returns -1 on failure, so any positive id counts as success.
		if (rowId > 0) {
			return ContentUris.withAppendedId(WifiSyncListStore.CONTENT_URI, rowId);
		}

		// Runs the database existence check before the failure is reported as an SQLException.
		checkDatabaseExist(db);
		throw new SQLException("Failed to insert row into " + TABLE_NAME);
	}

	public static int delete(SQLiteDatabase db, String where, String[] whereArgs) {
		return db.delete(TABLE_NAME, where, whereArgs);
	}

	public static Cursor query(SQLiteDatabase db, Uri uri, 
			String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String orderBy;
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (MediaUriMatcher.getCode(uri)) {
		
		case WIFISYNCLIST:
			if (sLog) log.d("DB_DEBUG", "Query - " + TABLE_NAME);
			qb.setTables(TABLE_NAME);
			// With no sort order given, rows are returned by _index ascending.
			orderBy = TextUtils.isEmpty(sortOrder) ? "_index ASC" : sortOrder;
			break;
		default:
			// Other URI codes set no table and no order.
			orderBy = null;
		}
		return qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
	}
}

package jp.co.cytenex.traxcore.db.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.Utils;
import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.db.domain.BaseObject;
import jp.co.cytenex.traxcore.db.exceptions.SQLiteDatabaseNotExistException;
import jp.co.cytenex.traxcore.storage.StorageUtils;

public class Provider {


	public static final String DB_DEBUG = "DB_DEBUG";
	protected static final Logger log = new Logger(Provider.class.getSimpleName(), true);

	public static boolean sLog = false;

	public static boolean isLogRowQuery = false;


	public static boolean existDatabase(SQLiteDatabase db) {
		if (!StorageUtils.fileExists(db.getPath()))
			return false;

		return true;
	}

	public static int getInt(Cursor cursor, String column) {
		return BaseObject.getInt(cursor, column);
	}

	public static long getLong(Cursor cursor, String column) {
		return BaseObject.getLong(cursor, column);
	}

	public static String getString(Cursor cursor, String column) {
		return BaseObject.getString(cursor, column);
	}

	/**
	 * One step of a retry loop. The caller passes the attempt count in and gets the next one back.
	 * Each locked attempt sleeps 40 ms. Past 100 attempts, about 4000 ms in all, it gives up with
	 * a RuntimeException. Any other SQLiteException is rethrown at once.
	 */
	public static int processLockedExceptions(Logger llog, SQLiteDatabase db, SQLiteException ex, int count) {
		// A vanished database file is reported as such instead of being retried.
		checkDatabaseExist(db);

		if (ex.getClass().getSimpleName().endsWith("SQLiteDatabaseLockedException") || ex.getMessage().startsWith("database is locked")) {
			if (count == 0)
				llog.w("Database is locked Exception caught(execSQL)");
			if (count > 100)
				throw new RuntimeException("Database is still locked " + count + " times, after 4000ms ", ex);
			else
				count++;

			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
				llog.e(e);
			}
		} else {
			llog.w("Unprocessed exception:" + ex.getClass().getSimpleName());
			throw ex;            /* Throw exception, don't process */
		}
		return count;
	}

	protected static void closeCursor(Cursor cursor) {
		Dao.closeCursor(cursor);
	}

	public static void checkDatabaseExist(SQLiteDatabase db) {
		if (!StorageUtils.fileExists(db.getPath())) {
			throw new SQLiteDatabaseNotExistException("Database file does not exist");
		}
	}

	protected static Cursor moveToFirst(Cursor cursor) {
		return Dao.moveToFirst(cursor);
	}

	protected static int delete(SQLiteDatabase db, String tableName, Uri uri) {
		return delete(db, tableName, uri, 2);
	}

	protected static int delete(SQLiteDatabase db, String tableName, Uri uri, int idIndex) {
		int ret = delete(db, tableName, uri.getPathSegments().get(idIndex));
		return ret;
	}

	protected static int delete(SQLiteDatabase db, String tableName, String id) {
		return db.delete(tableName, BaseColumns._ID + "=?", new String[]{String.valueOf(id)});
	}

	/**
	 * When values carries the id column, the key is removed so the update does not rewrite the id.
	 * This changes the caller's ContentValues.
	 */
	protected static Long getUpdateId(String idColumnName, ContentValues values, Uri uri) {
		Long id;
		if (values.containsKey(idColumnName)) {
			id = values.getAsLong(idColumnName);
			values.remove(idColumnName);
		} else {
			id = DbUtils.getUsualIdFromUri(uri);

		}
		return id;
	}

	protected static Uri insert(SQLiteDatabase db, Uri uri, String tableName, String nullColumnHack, ContentValues initialValues) {
		long rowId = db.insert(tableName, nullColumnHack, initialValues);

		return ContentUris.withAppendedId(uri, rowId);
	}


	/**
	 * Parentheses keep an OR in the caller's where from reaching past the added clause, e.g. "a=1
	 * OR b=2" gives "(a=1 OR b=2) AND (_id=?)".
	 */
	public static String appendWhere(String where, String what) {
		String ret;
		if (where == null)
			ret = what;
		else
			ret = "(" + where + ") AND (" + what + ")";

		return ret;
	}

	/**
	 * Appended args go after the caller's, matching a clause added after the where. With null pre,
	 * the appended array itself is returned.
	 */
	public static String[] addArgs(String[] pre, String... appended) {
		if (pre == null)
			return appended;

		return Utils.concat(pre, appended);
	}

	public static String[] addArgs(String[] pre, List<String> appended) {
		return addArgs(pre, appended.toArray(new String[appended.size()]));
	}

	/**
	 * Args for a clause placed before the caller's selection, so they must come first.
	 */
	public static String[] addArgsBefore(String[] pre, String... first) {
		if (pre == null)
			return first;

		return Utils.concat(first, pre);
	}

	/**
	 * Merge fields into projection. Exclude fields from exclude array
	 *
	 * @param prefix  Prefix, that will be appended to fields in projection,
	 *                example: "table", "name1" will transform to "table.name1", prefix can be null
	 * @param project Projection fields, prefixed with the prefix
	 * @param fields  Additional fields, added as they are
	 * @param exclude Projection fields, that must be excluded from result
	 * @return The merged projection
	 */
	public static String[] mergeProjection(String prefix, String[] project, String[] fields, String[] exclude) {
		// When either array is null, the other is returned as is, without the prefix or
		// exclusions. Otherwise exclude must not be null.
		if (project == null)
			return fields;
		if (fields == null)
			return project;

		// A HashSet drops duplicates and gives the result no fixed column order. Exclusions are
		// matched against the prefixed names.
		Set<String> columns = new HashSet<String>();
		for (String lastCol : project) {
			if (prefix != null) {
				lastCol = prefix + "." + lastCol;
			}
			columns.add(lastCol);
		}

		for (String lastCol : fields) {
			columns.add(lastCol);
		}

		for (Iterator<String> iter = columns.iterator(); iter.hasNext(); ) {
			String column = iter.next();
			for (String excludeItem : exclude) {
				if (column.equals(excludeItem)) {
					iter.remove();
				}
			}
		}

		return columns.toArray(new String[columns.size()]);
	}

	/**
	 * Values joined with ";", or "" for a null or empty cursor. The cursor is left past its last
	 * row and is not closed.
	 */
	public static String getAllAsString(Cursor cursor, String field) {
		StringBuffer result = new StringBuffer();
		int i = 0;
		cursor = moveToFirst(cursor);
		if (cursor != null)
			do {
				if (i > 0) {
					result.append(";");
				}
				result = result.append(getString(cursor, field));
				i++;
			} while (cursor.moveToNext());
		else {
			return "";
		}

		return result.toString();
	}

	public static void logSQL(boolean log, String where, String logLine, String[] args) {
		if (log) {
			Provider.log.d(logLine);
			if (args != null) {
				for (String arg : args) {
					Provider.log.d("[" + arg + "]");
				}
			}
		}
	}


	/**
	 * Perform a query by delegating the arguments to
	 * {@link android.database.sqlite.SQLiteDatabase#rawQuery(String, String[])}.
	 *
	 * @param sql           The SQL statement to perform.
	 * @param selectionArgs The arguments for the selection.
	 * @return A {@link android.database.Cursor} object, which is positioned before the first entry. Note that
	 * {@link android.database.Cursor}s are not synchronized, see the documentation for more details.
	 */

	public static Cursor directQuery(SQLiteDatabase db, String sql, String[] selectionArgs) {
		if (isLogRowQuery && selectionArgs != null) {
			for (String selArg : selectionArgs) {
				String smallLine = "[" + selArg + "]";
			}
		}
		return db.rawQuery(sql, selectionArgs);
	}

	/**
	 * Perform a query (complex one)
	 *
	 * @param sql           The SQL statement or part of it to perform, that will be embeded into
	 *                      other SQL query like "SELECT projection FROM (table) WHERE where ORDER BY sort"
	 * @param selectionArgs The arguments for the selection.
	 * @return A {@link android.database.Cursor} object, which is positioned before the first entry. Note that
	 * {@link android.database.Cursor}s are not synchronized, see the documentation for more details.
	 */
	public static Cursor rawQuery(SQLiteDatabase db, String sql, String[] projection, String where, String[] selectionArgs, String sortOrder) {
		// sql may be a full SELECT or a table name. It becomes a subquery, so where and sortOrder
		// apply outside it and see only its result columns. selectionArgs must list the inner
		// placeholders before those in where.
		StringBuilder sb = new StringBuilder();
		sb.append("select ");
		sb.append(DbUtils.projectionToStr(projection));
		sb.append(" from (");
		sb.append(sql);
		sb.append(")");
		sb.append(where == null ? "" : "WHERE " + where + " ");
		sb.append(TextUtils.isEmpty(sortOrder) ? "" : " ORDER BY " + sortOrder);
		String sqlQuery = sb.toString();
		String type = "QUERY";
		logSQL(isLogRowQuery, type, sqlQuery, selectionArgs);
		return db.rawQuery(sqlQuery, selectionArgs);
	}

}

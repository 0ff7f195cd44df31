/*
 * Static helpers for video rows. Each one picks the media table or the thumbnails table from the
 * MediaUriMatcher code of the URI. An unmatched code makes delete return 0, insert return null and
 * update return -1, without touching the database.
 */
package jp.co.cytenex.traxcore.db.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import jp.co.cytenex.traxcore.common.UuidFactory;
import jp.co.cytenex.traxcore.db.DbViewHelper;
import jp.co.cytenex.traxcore.db.MediaUriMatcher;

public class VideoProvider extends Provider {
	
	private static final String THUMBNAILS_TABLE_NAME = "thumbnails";
	private static final String TABLE_NAME = "media";

	/**
	 * Only single-row URIs delete; the id itself is read from the URI by Provider.delete.
	 */
	public static int delete(SQLiteDatabase db, Uri uri) {
		String tableName;
		switch (MediaUriMatcher.getCode(uri)) {
		case VIDEO_MEDIA_ID:
			tableName = TABLE_NAME;
			break;
		case VIDEO_THUMBNAILS_ID:
			tableName = THUMBNAILS_TABLE_NAME;
			break;
		default:
			return 0;
		}
		return delete(db, tableName, uri);
	}
	
	/**
	 * Inserts only on collection URIs. A missing guid is derived as a name-based UUID from the
	 * _data path, so the same path always gets the same guid.
	 */
	public static Uri insertInTransaction(SQLiteDatabase db, Uri uri, ContentValues values, UuidFactory uuidFactory) {
		Uri result = null;
		String tableName = null;
		String nullColumnHack = null;
		switch (MediaUriMatcher.getCode(uri)) {
		case VIDEO_MEDIA:
			if (!values.containsKey("guid")) {
				String guid = uuidFactory.getNameBasedUuid(values.getAsString("_data")).toString();
				values.put("guid", guid);
			}
			tableName = TABLE_NAME;
			// Names a column that SQLite can set to NULL when values is empty, so an empty insert
			// still creates a row.
			nullColumnHack = "duration";
			break;
		case VIDEO_THUMBNAILS:
			tableName = THUMBNAILS_TABLE_NAME;
			nullColumnHack = "kind";
			break;
		}
		if (tableName != null) {
			result = insert(db, uri, tableName, nullColumnHack, values);
		}

		return result;
	}

	public static Cursor unsafeQuery(SQLiteDatabase db,
			Uri uri, 
			String[] projection, 
			String selection, 
			String[] selectionArgs, 
			String sortOrder) {
		String orderBy;
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (MediaUriMatcher.getCode(uri)) {

		case VIDEO_MEDIA:
			orderBy = TextUtils.isEmpty(sortOrder) ? "title COLLATE LOCALIZED ASC" : sortOrder;
			// Media rows are read through the media view with a raw query, sorted by title when no
			// order is given.
			return rawQuery(db, DbViewHelper.MEDIA_VIEW, projection, selection, selectionArgs, orderBy);			
		case VIDEO_THUMBNAILS:
			qb.setTables(THUMBNAILS_TABLE_NAME);
			orderBy = TextUtils.isEmpty(sortOrder) ? "video_id" : sortOrder;
			break;
		default:
			orderBy = sortOrder;
		}
		return qb.query(db,
				projection, 
				selection, 
				selectionArgs, 
				null,		// groupBy 
				null,		// having
				orderBy);
	}
	
	/**
	 * Needs an id from values or the URI, otherwise it returns -1. The thumbnails case matches the
	 * collection code, and the media case matches the single-row code.
	 */
	public static int update(SQLiteDatabase db, Uri uri, ContentValues values) {
		Long id = getUpdateId("_id", values, uri);
		int count;
		String selection;
		if (id != null) {
			switch (MediaUriMatcher.getCode(uri)) {
			
			case VIDEO_THUMBNAILS:
				selection = "_id" + "=" + id;
				count = db.update(THUMBNAILS_TABLE_NAME, values, selection, null);
				break;
			case VIDEO_MEDIA_ID:
				selection = "_id" + "=" + id;
				count = db.update(TABLE_NAME, values, selection, null);
				break;
			default:
				count = -1;
			}
		} else {
			count = -1;
		}
		return count;
	}
}

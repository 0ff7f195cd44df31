/*
 * Reads and flags rows of the modifications table. Each row holds a media field change with old
 * and new values, a time_stamp, and two sync flags, pc_synced and cloud_synced. Callers choose
 * which flag to act on by passing its column name as syncTypeColumn. loadCursor and loadUnsafe
 * fetch rows whose flag is not 1, load runs that fetch through loadInDbThread, and the setAsSynced
 * overloads write 1 into the flag afterwards. getLastSyncedTimestamp queries an SQLiteDatabase
 * directly instead of going through the content resolver.
 */
package jp.co.cytenex.traxcore.db.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.MediaMonkeyStore;
import jp.co.cytenex.traxcore.db.TransactionManager;
import jp.co.cytenex.traxcore.db.domain.Modification;

public class ModificationsDao extends Dao {
	private static Logger log = new Logger(ModificationsDao.class.getSimpleName(), true);
	
	/**
	 * Find and extract MAX(time_stamp) with the selected column
	 */
	public static Long getLastSyncedTimestamp(SQLiteDatabase db, String syncTypeColumn) {
		Cursor cursor = null;
		try {
			// syncTypeColumn is pasted into the SQL text, so it must be a bare column name such as
			// pc_synced.
			String selection = syncTypeColumn + "=1";
			// Sorting time_stamp descending with a limit of 1 yields the largest synced
			// time_stamp: with synced rows at 5 and 9, the cursor holds only the row with 9.
			cursor = db.query("modifications", ModificationProjection.WIFI_SYNC_PROJECTION.getProjectionStringArray(), selection, null, null, null, "time_stamp DESC", "1");
			cursor = moveToFirst(cursor);
			if (cursor == null) {
				log.d("No synced modifications for column " + syncTypeColumn);
				return null;
			}
			return cursor.getLong(cursor.getColumnIndex("time_stamp"));
		} finally {
			closeCursor(cursor);
		}
	}

	public static List<Modification> load(final Context context, final ModificationProjection projection, final String syncTypeColumn) {
		return loadInDbThread(context, new TransactionManager.TransactionCallback<List<Modification>>() {
			@Override
			public List<Modification> run() {
				return loadUnsafe(context, projection, syncTypeColumn);
			}}
		);
	}
	
	public static Cursor loadCursor(Context context, ModificationProjection projection, String syncTypeColumn) {
		ContentResolver resolver = context.getContentResolver();
		// A null projection becomes EVERYTHING_PROJECTION through check, and the selection keeps
		// rows whose flag is anything but 1.
		Cursor cursor = resolver.query(
			MediaMonkeyStore.Modifications.CONTENT_URI,
			ModificationProjection.check(projection).getProjectionStringArray(),
			syncTypeColumn + "!=1",
			null, null);
		return moveToFirst(cursor);
	}

	public static List<Modification> loadPcUnsynced(Context context, List<Modification> list) {
		// WIFI_SYNC_PROJECTION leaves out both sync flag columns, so the cursor behind these
		// Modification objects has no flag values.
		list = load(context, ModificationProjection.WIFI_SYNC_PROJECTION, "pc_synced");
		// Unlike loadUnsafe, an empty result comes back as null, so callers must test for null
		// rather than for an empty list.
		if (list == null || list.isEmpty()) {
			log.d("No modifications to upload");
			return null;
		}
		return list;
	}
	
	public static List<Modification> loadUnsafe(Context context, ModificationProjection projection, String syncTypeColumn) {
		Cursor cursor = null;
		try {
			cursor = loadCursor(context, projection, syncTypeColumn);
			ArrayList<Modification> results = new ArrayList<>();
			// A null cursor means no row qualified, and an empty list, not null, is returned.
			if (cursor == null) {
				return results;
			}
			// loadCursor has already placed the cursor on the first row, so the do-while reads
			// that row before advancing.
			do {
				results.add(new Modification(cursor, ModificationProjection.check(projection)));
			} while (cursor.moveToNext());
			return results;
			
		} finally {
			closeCursor(cursor);
		}
	}
	
	public static void setAsSynced(Context context, long timeStamp, String syncTypeColumn) {
		ContentValues values = new ContentValues();
		values.put(syncTypeColumn, 1);
		// Every row with time_stamp at or below the given value is flagged in one update: with
		// timeStamp 1000, rows at 900 and 1000 become 1, while a row at 1001 is left alone.
		context.getContentResolver().update(
			MediaMonkeyStore.Modifications.CONTENT_URI,
			values,
			"time_stamp<=?",
			new String[] { timeStamp + "" });
	}
	
	public static void setAsSynced(Context context, List<Modification> list, String syncTypeColumn) {
		ContentResolver resolver = context.getContentResolver();
		// Issues one update per item URI, so an empty list changes nothing and a null list throws
		// NullPointerException.
		for (Modification modification : list) {
			ContentValues values = new ContentValues();
			values.put(syncTypeColumn, 1);
			resolver.update(MediaMonkeyStore.Modifications.getItemContentUri(modification.getId()), values, null, null);
		}
	}
	
	public enum ModificationProjection implements IDatabaseProjection {
		EVERYTHING_PROJECTION,
		WIFI_SYNC_PROJECTION,
		TIMESTAMP_PROJECTION;
		
		public static ModificationProjection check(ModificationProjection projection) {
			if (projection == null) {
				return EVERYTHING_PROJECTION;
			}
			return projection;
		}

		@Override
		public String[] getProjectionStringArray() {
			// Each call builds a fresh array. WIFI_SYNC_PROJECTION is EVERYTHING_PROJECTION
			// without the two sync flags, and TIMESTAMP_PROJECTION holds only time_stamp.
			switch (this) {
				case EVERYTHING_PROJECTION:
					return new String[] {
						"_id",
						"media_id",
						"field_id",
						"old_value",
						"new_value",
						"time_stamp",
						"pc_synced",
						"cloud_synced"
					};
				case WIFI_SYNC_PROJECTION:
					return new String[] {
						"_id",
						"media_id",
						"field_id",
						"old_value",
						"new_value",
						"time_stamp",
					};
			case TIMESTAMP_PROJECTION:
				return new String[] {
					"time_stamp",
				};
			// Reached only if a constant is added without its own case.
			default:
				return null;
			}
		}
	}
}

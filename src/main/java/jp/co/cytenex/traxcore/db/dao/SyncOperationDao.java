/*
 * Reads the sync_operations table straight from an SQLiteDatabase. The album, media and playlist
 * loaders return cursors already on their first row. Those cursors hold operations newer than a
 * given file version, ordered by timestamp, item_guid and operation_type. extractOneGuid then
 * walks such a cursor one guid run at a time and leaves it ready for the caller to advance to the
 * next run. loadByGuid reads every operation of a single guid into a list, in no requested order.
 */
package jp.co.cytenex.traxcore.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.SqlHelper;
import jp.co.cytenex.traxcore.db.domain.SyncOperation;

public class SyncOperationDao extends Dao {

	private static final Logger log = new Logger(SyncOperationDao.class.getSimpleName(), true);

	/**
	 * The cursor must sit on a row, and only consecutive rows sharing a guid are grouped. With
	 * guids A, A, B it returns two operations and leaves the cursor on the second A, so the
	 * caller's moveToNext reaches B. Each operation is also logged at warning level.
	 */
	public static List<SyncOperation> extractOneGuid(Cursor cursor) {
		String autoGuid = SyncOperation.getGuid(cursor);
		List<SyncOperation> results = new ArrayList<SyncOperation>();
		do {
			results.add(new SyncOperation(cursor));
			log.w(results.get(results.size() - 1) + "");
			// cursor exhausted: leave it past the last row
			if (!cursor.moveToNext()) {
				return results;
			}
		} while (SyncOperation.getGuid(cursor).equals(autoGuid));
		// step back onto the last row of this guid
		cursor.moveToPrevious();
		return results;
	}

	public static Cursor loadAlbumCursor(SQLiteDatabase db, double fileVersion) {
		// Only rows whose timestamp is strictly greater than fileVersion are returned, with
		// fileVersion bound as a real through SqlHelper.toReal.
		Cursor cursor = db.query("sync_operations", null, SqlHelper.isAlbumOperation("timestamp>?"), new String[] {SqlHelper.toReal(fileVersion)}, null, null, "timestamp,item_guid,operation_type");
		return moveToFirst(cursor);
	}

	/**
	 * If no row matches, loadCursor returns null and an empty list is returned.
	 */
	public static List<SyncOperation> loadByGuid(SQLiteDatabase db, String guid) {
		Cursor cursor = null;
		try {
			cursor = loadCursor(db, guid);
			List<SyncOperation> tasks = new ArrayList<SyncOperation>();
			if (cursor == null) {
				return tasks;
			}
			do {
				tasks.add(new SyncOperation(cursor));
			} while (cursor.moveToNext());
			return tasks;
		} finally {
			closeCursor(cursor);
		}
	}

	private static Cursor loadCursor(SQLiteDatabase db, String guid) {
		Cursor cursor = db.query("sync_operations", null, "item_guid=?", new String[] { guid }, null, null, null);
		return moveToFirst(cursor);
	}

	public static Cursor loadMediaCursor(SQLiteDatabase db, double fileVersion) {
		String selection = SqlHelper.isMediaOperation("timestamp>?");
		log.d("Operation selection:" + selection);
		Cursor cursor = db.query("sync_operations", null, selection, new String[] {SqlHelper.toReal(fileVersion)}, null, null, "timestamp,item_guid,operation_type");
		return moveToFirst(cursor);
	}

	public static Cursor loadPlaylistCursor(SQLiteDatabase db, double fileVersion) {
		String selection = SqlHelper.isPlaylistOperation("timestamp>?");
		Cursor cursor = db.query("sync_operations", null, selection, new String[] {SqlHelper.toReal(fileVersion)}, null, null, "timestamp,item_guid,operation_type");
		return moveToFirst(cursor);
	}
}

/*
 * Keeps the new_media table, a mapping from _ms_id to _id, through raw SQL run by the Dao helpers
 * with the Context given at construction. loadAll returns the whole table as a map, wrapped in
 * loadInDbThread, while insert, delete and deleteAll write straight through execSQL.
 */
package jp.co.cytenex.traxcore.db.dao;

import android.content.Context;
import android.database.Cursor;

import java.util.Map;

import jp.co.cytenex.traxcore.db.TransactionManager;

public class NewMediaDao extends Dao{

	private static String TABLE_NAME = "new_media";

	private final String mSelectSql = "SELECT _ms_id, _id FROM " + TABLE_NAME + ";";
	/**
	 * OR IGNORE makes SQLite skip an insert that would break a uniqueness constraint, so the
	 * existing pair is kept and no error is raised.
	 */
	private final String mInsertSql = "INSERT OR IGNORE INTO " + TABLE_NAME + " (_ms_id, _id) VALUES (?, ?);";
	private final String mDeleteSql = "DELETE FROM " + TABLE_NAME + " WHERE _ms_id=?;";
	private final Context mContext;

	public NewMediaDao(Context context) {
		mContext = context;
	}

	private Map<Long, Long> loadAllUnsafe() {
		Cursor cursor = directQuery(mContext, mSelectSql, null);
		return getMapFromCursorAndClose(cursor, "_ms_id", "_id");
	}

	public void delete(Long msId) {
		execSQL(mContext, mDeleteSql, new String[] {msId + ""});
	}

	public void deleteAll() {
		execSQL(mContext, "DELETE FROM " + TABLE_NAME + ";", null);
	}

	public void insert(long msId, long id) {
		execSQL(mContext, mInsertSql, new String[] {msId + "", id + ""});
	}
	
	public Map<Long, Long> loadAll() {
		return loadInDbThread(mContext, new TransactionManager.TransactionCallback<Map<Long, Long>>() {
			@Override
			public Map<Long, Long> run() {
				return loadAllUnsafe();
			}}
		);
	}

}

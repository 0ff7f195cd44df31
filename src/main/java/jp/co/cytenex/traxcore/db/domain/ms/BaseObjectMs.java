/*
 * Serves as the root for MediaStore-backed objects, with BaseMsIndexes as the shared skeleton of
 * their column-position caches. The constructor resets every position to -1 and then asks
 * fillFromCursor, which each subclass overrides, to claim each projection name. Subclasses
 * therefore only add their own column matches and reset values.
 */
package jp.co.cytenex.traxcore.db.domain.ms;

import android.database.Cursor;

import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.db.domain.BaseObject;

public class BaseObjectMs extends BaseObject {

	public static long getId(Cursor cursor, BaseMsIndexes indexes) {
		return getLong(cursor,indexes.id);
	}
	
	public static abstract class BaseMsIndexes implements IIndexes {		
		protected int id;
		protected Dao.IDatabaseProjection projection;
		
		/**
		 * reset and fillFromCursor are overridable and run here, before any subclass constructor
		 * body. A name that no level claims throws IllegalArgumentException, while a claimed name
		 * the cursor lacks just gets -1.
		 */
		public BaseMsIndexes(Cursor cursor, Dao.IDatabaseProjection projection) {
			this.projection = projection;
			reset();
			String [] projectionArray = projection.getProjectionStringArray();
			for (String name : projectionArray) {
				if (!fillFromCursor(cursor, name)) {
					throw new IllegalArgumentException("Undefined column " + name + ". Index cannot be created.");
				} 
			}
		}
		
		/**
		 * Only the AudioColumns _ID name is claimed at this level.
		 */
		protected boolean fillFromCursor(Cursor cursor, String column) {
			boolean result = false;
			if (column.equals(android.provider.MediaStore.Audio.AudioColumns._ID)) {
				id = cursor.getColumnIndex(column);
				result = true;
			}
			return result;
		}
		
		public static long getId(Cursor cursor, MediaMs.MediaMsIndexes indexes) {
			return getLong(cursor, indexes.id);
		}
		
		@Override
		public Dao.IDatabaseProjection getProjection() {
			return projection;
		}
		
		public void reset() {
			id = -1;
		}
		
		@Override
		public void setProjection(Dao.IDatabaseProjection projection) {
			this.projection = projection;
		}
	}

}

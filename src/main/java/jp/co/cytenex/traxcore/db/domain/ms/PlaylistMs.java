/*
 * Models a MediaStore playlist row whose own fields are final, built either from a query cursor or
 * from an app-level Playlist, and turned back into ContentValues for writing. PlaylistMsIndexes
 * records column positions for a cursor, and the static getters read the current row through those
 * positions. The cursor constructor combines those getters into one object. getCount runs its own
 * query against the playlist's member table and closes that cursor before returning.
 */
package jp.co.cytenex.traxcore.db.domain.ms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.MediaStore;

import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.db.dao.ms.PlaylistMsDao;
import jp.co.cytenex.traxcore.db.domain.Playlist;
import jp.co.cytenex.traxcore.storage.StorageUtils;

public class PlaylistMs extends MediaMs {
	private final Long mDateAdded, mDateModified;
	private final String mName, mData;

	/**
	 * The cursor must already sit on the row to read, and indexes should come from the same cursor
	 * so the positions match its columns.
	 */
	public PlaylistMs(Cursor cursor, PlaylistMsIndexes indexes) {
		super();

        setId(getId(cursor, indexes));

		mName = getName(cursor, indexes);
		mDateAdded = getDateAdded(cursor, indexes);
		mDateModified = getDateModified(cursor, indexes);
		mData = getData(cursor, indexes);
	}

	/**
	 * Maps the app playlist onto MediaStore names: title becomes name, modified time becomes
	 * date_modified, and its stored MediaStore id becomes this object's id.
	 */
	public PlaylistMs(Playlist playlist) {
		setId(playlist.getMsId());

		mName = playlist.getTitle();
		mDateAdded = playlist.getDateAdded();
		mDateModified = playlist.getModifiedTime();
		mData = playlist.getData();
	}

	public static String getData(Cursor cursor, PlaylistMsIndexes indexes) {
		return getString(cursor, indexes.data);
	}

	/**
	 * Same column as getData, with the raw string passed through StorageUtils.getCanonicalPath
	 * before it is returned.
	 */
	public static String getCanonicalData(Cursor cursor, PlaylistMsIndexes indexes) {
		return StorageUtils.getCanonicalPath(getString(cursor, indexes.data));
	}

	public static Long getDateAdded(Cursor cursor, PlaylistMsIndexes indexes) {
		return getLong(cursor, indexes.dateAdded);
	}

	public static Long getDateModified(Cursor cursor, PlaylistMsIndexes indexes) {
		return getLong(cursor, indexes.dateModified);
	}

	public static String getName(Cursor cursor, PlaylistMsIndexes indexes) {
		return getString(cursor, indexes.name);
	}

	/**
	 * Counts members by querying the playlist's Members URI on the external volume with no
	 * projection, selection or sort order, then taking the row count.
	 */
	public static int getCount(ContentResolver contentResolver, long playlistId) {
		Cursor cursor = null;

		try {
			cursor = contentResolver.query(
					MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
					null, null, null, null);

			// When moveToFirst yields null the count is 0; the finally block still runs and closes
			// whatever cursor is held, also on an exception.
			if ((cursor = Dao.moveToFirst(cursor)) == null)
				return 0;

			return cursor.getCount();
		} finally {
			Dao.closeCursor(cursor);
		}
    }

	public Long getDateModified() {
		return mDateModified;
	}

	/**
	 * Only name, _data and date_modified go into the values; date_added is read but never written
	 * back here.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		putNotNull(values, "name", mName);
		putNotNull(values, "_data", mData);
		putNotNull(values, "date_modified", mDateModified);

		return values;
	}

	public static class PlaylistMsIndexes extends BaseMsIndexes {
		private int data, dateAdded, dateModified, name;

		public PlaylistMsIndexes(Cursor cursor, PlaylistMsDao.PlaylistMsProjection projection) {
			super(cursor, projection);
		}

		@Override
		protected boolean fillFromCursor(Cursor cursor, String columnName) {
			// Base columns take precedence; only names the base class does not claim are checked
			// below.
			if (super.fillFromCursor(cursor, columnName))
				return true;

			if (columnName.equals("_data"))
				data = cursor.getColumnIndex(columnName);

			else if (columnName.equals("date_added"))
				dateAdded = cursor.getColumnIndex(columnName);

			else if (columnName.equals("date_modified"))
				dateModified = cursor.getColumnIndex(columnName);

			else if (columnName.equals("name"))
				name = cursor.getColumnIndex(columnName);

			else
				return false;

			return true;
		}

		@Override
		public void reset() {
			super.reset();

			// -1 marks each column as not found until fillFromCursor or a setter fills it again.
			data = -1;
			dateAdded = -1;
			dateModified = -1;
			name = -1;
		}

		public void setData(Cursor cursor) {
			data = cursor.getColumnIndex("_data");
		}

		public void setDateAdded(Cursor cursor) {
			dateAdded = cursor.getColumnIndex("date_added");
		}

		public void setDateModified(Cursor cursor) {
			dateModified = cursor.getColumnIndex("date_modified");
		}

		public void setName(Cursor cursor) {
			name = cursor.getColumnIndex("name");
		}
	}
}

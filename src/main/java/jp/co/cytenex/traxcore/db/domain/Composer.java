/*
 * Represents a composer row that can be filled from a cursor in three ways: by column name for
 * each entry of a projection, by position through a ComposerIndexes, or directly from an id or
 * name. ComposerIndexes holds column positions resolved once from a cursor, so each row built with
 * it reads by position instead of searching by name. initialize walks the indexes' own projection
 * and sends each name to the matching position-based reader. toContentValues writes only the name
 * and type back.
 */
package jp.co.cytenex.traxcore.db.domain;

import android.content.ContentValues;
import android.database.Cursor;

import jp.co.cytenex.traxcore.Utils;
import jp.co.cytenex.traxcore.db.dao.ComposerDao;
import jp.co.cytenex.traxcore.db.store.MediaStore;

public class Composer extends BaseObject {

	private String mComposer;
	/**
	 * Stays null unless set or read from a type column, and toContentValues needs it to be
	 * non-null.
	 */
	protected MediaStore.ItemType mType;
	private int mNumberOfAlbums;
	private int mNumberOfTracks;

	public Composer(Cursor c) {
		this(c, ComposerDao.ComposerProjection.EVERYTHING_PROJECTION);
	}

	/**
	 * Reads only the columns named in the projection and skips any other name. Fields left out
	 * keep their defaults (null or 0). The cursor constructor of the base class is not called, so
	 * the id is set only when the projection includes _id.
	 */
	public Composer(Cursor c, ComposerDao.ComposerProjection projection) {

		String[] indexNames = projection.getProjectionStringArray();
		for (String indexName : indexNames) {
			fillFromProjection(c, indexName);
		}
	}

	/**
	 * Sets the id by the "_id" name, then again through the cached indexes. The album count is
	 * then read by name when the cursor has that column.
	 */
	public Composer(Cursor c, ComposerIndexes ci) {
		super(c);
		initialize(c, ci);
		int albumsIndex = c.getColumnIndex("number_of_albums");
		if (albumsIndex >= 0) {
			mNumberOfAlbums = c.getInt(albumsIndex);
		}
	}

	public Composer(Long id) {
		super(id);
	}

	public Composer(String composer) {
		setComposer(composer);
	}

	public Composer(String composer, MediaStore.ItemType type) {
		setComposer(composer);
		setType(type);
	}

	/**
	 * Uses the same name dispatch as fillFromProjection, but reads each value at the cursor
	 * position stored in ci instead of looking the column up by name.
	 */
	private void fillFromIndexes(Cursor c, String indexName, ComposerIndexes ci) {
		if (indexName.equals("_id")) {
			mId = getId(c, ci);
		} else if (indexName.equals("composer")) {
			mComposer = getComposer(c, ci);
		} else if (indexName.equals("number_of_albums")) {
			mNumberOfAlbums = getNumberOfAlbums(c, ci);
		} else if (indexName.equals("number_of_tracks")) {
			mNumberOfTracks = getNumberOfTracks(c, ci);
		} else if (indexName.equals("type")) {
			mType = getType(c, ci);
		}

	}

	private void fillFromProjection(Cursor c, String indexName) {
		if (indexName.equals("_id")) {
			mId = getId(c);
		} else if (indexName.equals("composer")) {
			mComposer = getComposer(c);
		} else if (indexName.equals("number_of_albums")) {
			mNumberOfAlbums = getNumberOfAlbums(c);
		} else if (indexName.equals("number_of_tracks")) {
			mNumberOfTracks = getNumberOfTracks(c);
		} else if (indexName.equals("type")) {
			mType = getType(c);
		}

	}

	public static String getComposer(Cursor cursor) {
		return getString(cursor, "composer");
	}

	public static String getComposer(Cursor cursor, ComposerIndexes ci) {
		return getString(cursor, ci.composer);
	}

	public static int getNumberOfAlbums(Cursor cursor) {
		return getInt(cursor, "number_of_albums");
	}

	public static int getNumberOfAlbums(Cursor cursor, ComposerIndexes ci) {
		return getInt(cursor, ci.numberOfAlbums);
	}

	public static int getNumberOfTracks(Cursor cursor) {
		return getInt(cursor, "number_of_tracks");
	}

	public static int getNumberOfTracks(Cursor cursor, ComposerIndexes ci) {
		return getInt(cursor, ci.numberOfTracks);
	}

	public static MediaStore.ItemType getType(Cursor cursor) {
		return MediaStore.ItemType.getType(BaseObject.getInt(cursor, "type"));
	}

	public static MediaStore.ItemType getType(Cursor cursor, ComposerIndexes ci) {
		return MediaStore.ItemType.getType(BaseObject.getInt(cursor, ci.type));
	}

	/**
	 * Two composers are equal only when both names are non-null and Utils.compare accepts them.
	 * Id, type and counts are ignored, and a composer with a null name is not equal even to
	 * itself.
	 */
	@Override
	public boolean equals(Object o) {

		if ((o instanceof Composer) && (((Composer) o).mComposer != null)
				&& (mComposer != null)) {

			return Utils.compare(((Composer) o).mComposer, mComposer);
		}

		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the name only, to match equals; a null name gives 0.
		return mComposer == null ? 0 : mComposer.hashCode();
	}

	public String getComposer() {
		return mComposer;
	}

	public int getNumberOfAlbums() {
		return mNumberOfAlbums;
	}

	public int getNumberOfTracks() {
		return mNumberOfTracks;
	}

	public MediaStore.ItemType getType() {
		return this.mType;
	}

	/**
	 * Does nothing when ci is null, so the cursor-and-indexes constructor then keeps only the id
	 * from the base constructor and any album count it read by name.
	 */
	public void initialize(Cursor cursor, ComposerIndexes ci) {
		if (ci == null) {
			return;
		}

		String[] indexNames = ci.getProjection().getProjectionStringArray();

		for (String indexName : indexNames) {
			fillFromIndexes(cursor, indexName, ci);
		}

	}

	public void setComposer(String p_composer) {
		mComposer = p_composer;
	}

	public void setNumberOfAlbums(int numberOfAlbums) {
		mNumberOfAlbums = numberOfAlbums;
	}

	public void setType(int type) {
		mType = MediaStore.ItemType.getType(type);
	}

	public void setType(MediaStore.ItemType type) {
		this.mType = type;
	}

	/**
	 * Writes composer (skipped when null) and type only. Counts and id are left out. getType() is
	 * dereferenced, so a type must be set before calling.
	 */
	public ContentValues toContentValues() {

		ContentValues values = new ContentValues();

		BaseObject.putNotNull(values, "composer", getComposer());
		values.put("type", getType().get());

		return values;
	}

	@Override
	public String toString() {
		// For example, id 5, name Bach, 3 albums and 12 tracks give "5 - Bach(3/12)"; an unset id
		// prints as null.
		return mId + " - " + mComposer + "(" + mNumberOfAlbums + "/" + mNumberOfTracks + ")";
	}

	@Override
	public String toStringValue() {
		return getComposer();
	}

	/**
	 * Holds column positions for a composer cursor. The BaseIndexes constructor fills them by
	 * calling reset and then fillFromCursor for each projection name.
	 */
	public static class ComposerIndexes extends BaseObject.BaseIndexes {

		public int composer;
		public int numberOfAlbums;
		public int numberOfTracks;
		public int type;

		public ComposerIndexes(Cursor c, ComposerDao.ComposerProjection p) {
			super(c, p);
		}

		/**
		 * The base class claims _id first; then the cursor position is recorded for the four
		 * composer columns. Any other name returns false, which makes the BaseIndexes constructor
		 * throw IllegalArgumentException. A listed column that the cursor lacks is stored as -1,
		 * the value getColumnIndex returns.
		 */
		@Override
		protected boolean fillFromCursor(Cursor c, String indexName) {

			if (super.fillFromCursor(c, indexName)) {
				return true;
			}

			if (indexName.equals("composer")) {
				composer = c.getColumnIndex(indexName);
			} else if (indexName.equals("number_of_albums")) {
				numberOfAlbums = c.getColumnIndex(indexName);
			} else if (indexName.equals("number_of_tracks")) {
				numberOfTracks = c.getColumnIndex(indexName);
			} else if (indexName.equals("type")) {
				type = c.getColumnIndex(indexName);
			} else {
				return false;
			}

			return true;
		}

		/**
		 * Marks every position as unresolved (-1) before the constructor fills them, so a column
		 * that the projection leaves out stays -1.
		 */
		@Override
		public void reset() {
			super.reset();

			this.composer = -1;
			this.numberOfAlbums = -1;
			this.numberOfTracks = -1;
			this.type = -1;
		}
	}
}

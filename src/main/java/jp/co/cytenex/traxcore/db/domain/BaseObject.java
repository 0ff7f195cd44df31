package jp.co.cytenex.traxcore.db.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.List;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.dao.Dao;

/**
 * Base for stored domain objects. It holds the row id and static cursor readers that pass through
 * to DbUtils; subclasses add their own columns.
 */
abstract public class BaseObject implements Parcelable {

	protected Long mId;

	private final Logger log = new Logger(BaseObject.class.getSimpleName(), true);

	/**
	 * Columns whose null values the instance putNotNull overloads still write. When this is null,
	 * no column is forced.
	 */
	private List<String> mForceUpdateProjection;

	public BaseObject() {
	}

	/**
	 * Reads the id as the first parcel value, matching the single long written by writeToParcel.
	 * Subclasses that parcel more fields must read them after this call, in the order they write
	 * them.
	 */
	public BaseObject(Parcel in) {
		mId = in.readLong();
	}

	/**
	 * Takes the id from the "_id" column, looked up by name.
	 */
	public BaseObject(Cursor c) {
		this.mId = getId(c);
	}

	public BaseObject(Long id) {
		this.setId(id);
	}

	/**
	 * Returns BLOB value of cursor positioned to column defined via indexName.
	 */
	public static byte[] getBlob(Cursor cursor, int indexName) {
		return DbUtils.getBlob(cursor, indexName);
	}

	/**
	 * Returns BLOB value of cursor positioned to column defined via
	 * columnName.
	 */
	public static byte[] getBlob(Cursor cursor, String columnName) {
		return DbUtils.getBlob(cursor, columnName);
	}

	/**
	 * Returns Double value of cursor positioned to column defined via
	 * indexName.
	 */
	public static double getDouble(Cursor cursor, int indexName) {
		return DbUtils.getDouble(cursor, indexName);
	}

	/**
	 * Returns Double value of cursor positioned to column defined via
	 * columnName.
	 */
	public static double getDouble(Cursor cursor, String columnName) {
		return DbUtils.getDouble(cursor, columnName);
	}

	/**
	 * Returns value of the "_id" column of the cursor.
	 */
	public static long getId(Cursor cursor) {
		// Looks the column up by name on every call; the BaseIndexes overload reuses a position
		// resolved once per cursor.
		return getLong(cursor, "_id");
	}

	/**
	 * Returns value of the id column defined via indexes parameter.
	 */
	public static long getId(Cursor cursor, BaseIndexes indexes) {
		return getLong(cursor, indexes.getId());
	}

	/**
	 * Returns Int value of cursor positioned to column defined via indexName.
	 */
	public static int getInt(Cursor cursor, int indexName) {
		return DbUtils.getInt(cursor, indexName);
	}

	/**
	 * Returns Int value of cursor positioned to column defined via
	 * columnName.
	 */
	public static int getInt(Cursor cursor, String columnName) {
		return DbUtils.getInt(cursor, columnName);
	}

	/**
	 * Returns Long value of cursor positioned to column defined via indexName.
	 */
	public static Long getLong(Cursor cursor, int indexName) {
		return DbUtils.getLong(cursor, indexName);
	}

	/**
	 * Returns Long value of cursor positioned to column defined via
	 * columnName.
	 */
	public static Long getLong(Cursor cursor, String columnName) {
		return DbUtils.getLong(cursor, columnName);
	}

	/**
	 * Returns Long value of cursor positioned to column defined via indexName.
	 */
	public static Long getLongNull(Cursor cursor, int indexName) {
		return DbUtils.getLongNull(cursor, indexName);
	}

	/**
	 * Returns Long value of cursor positioned to column defined via
	 * columnName.
	 */
	public static Long getLongNull(Cursor cursor, String columnName) {
		return DbUtils.getLongNull(cursor, columnName);
	}

	/**
	 * Returns String value of cursor positioned to column defined via
	 * indexName.
	 */
	public static String getString(Cursor cursor, int indexName) {
		return DbUtils.getString(cursor, indexName);
	}

	/**
	 * Returns String value of cursor positioned to column defined via
	 * columnName.
	 */
	public static String getString(Cursor cursor, String columnName) {
		return DbUtils.getString(cursor, columnName);
	}

	/**
	 * A null value is still put when the caller forces it, or else only when the column is listed
	 * in the force-update projection. With no projection set and no forcing, nulls are skipped.
	 */
	private boolean includeNullValue(final String column,
			final boolean isForcedNulllValue) {
		boolean includeNullValue = false;

		if (isForcedNulllValue) {
			includeNullValue = true;
		} else {
			if (mForceUpdateProjection != null) {
				boolean isColumnPresent = mForceUpdateProjection
						.contains(column);
				includeNullValue = isColumnPresent;
			}
		}

		return includeNullValue;
	}

	/**
	 * Puts key-value pair into ContentValues object if value isn't null
	 */
	public static void putNotNull(ContentValues values, String key,
			Double value) {
		if (value != null) {
			values.put(key, value);
		}
	}

	/**
	 * Puts key-value pair into ContentValues object if value isn't null
	 */
	public static void putNotNull(ContentValues values, String key,
			Integer value) {
		if (value != null) {
			values.put(key, value);
		}
	}

	/**
	 * Puts key-value pair into ContentValues object if value isn't null
	 */
	public static void putNotNull(ContentValues values, String key, Long value) {
		if (value != null) {
			values.put(key, value);
		}
	}

	/**
	 * Puts key-value pair into ContentValues object if value isn't null
	 */
	public static void putNotNull(ContentValues values, String key,
			String value) {
		if (value != null) {
			values.put(key, value);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public Long getId() {
		return mId;
	}

	/**
	 * Puts column-value pair into ContentValues object if value isn't null or
	 * a null value is forced for the column
	 */
	public void putNotNull(ContentValues values, String column, Double value,
			final boolean includeNullValue) {
		// A null put into ContentValues stores SQL NULL, so passing this check clears the column
		// on update instead of leaving it untouched.
		if ((value != null) || includeNullValue(column, includeNullValue)) {
			values.put(column, value);
		}
	}

	/**
	 * Puts column-value pair into ContentValues object if value isn't null or
	 * a null value is forced for the column
	 */
	public void putNotNull(ContentValues values, String column, Integer value,
			final boolean includeNullValue) {
		if ((value != null) || includeNullValue(column, includeNullValue)) {
			values.put(column, value);
		}
	}

	/**
	 * Puts column-value pair into ContentValues object if value isn't null or
	 * a null value is forced for the column
	 */
	public void putNotNull(ContentValues values, String column, Long value,
			final boolean includeNullValue) {
		if ((value != null) || includeNullValue(column, includeNullValue)) {
			values.put(column, value);
		}
	}

	/**
	 * Puts column-value pair into ContentValues object if value isn't null or
	 * a null value is forced for the column
	 */
	public void putNotNull(ContentValues values, String column, String value,
			final boolean includeNullValue) {
		if ((value != null) || includeNullValue(column, includeNullValue)) {
			values.put(column, value);
		}
	}

	/**
	 * Puts column-value pair into ContentValues object if value isn't null or
	 * a null value is forced for the column
	 */
	public void putNotNull(ContentValues values, String column, byte[] value,
			final boolean includeNullValue) {
		if ((value != null) || includeNullValue(column, includeNullValue)) {
			values.put(column, value);
		}
	}

	/**
	 * Arrays.asList wraps the array rather than copying it, so later changes to its elements show
	 * up in the lookup. A null array throws NullPointerException.
	 */
	public void setForceUpdateProjection(String[] projection) {
		mForceUpdateProjection = Arrays.asList(projection);
	}

	public void setId(Long Id) {
		mId = Id;
	}

	public String toStringValue() {
		return this.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Unboxes mId into a primitive long, so the id must be set before parceling.
		dest.writeLong(mId);
	}

	public interface IIndexes {
		public Dao.IDatabaseProjection getProjection();

		public void setProjection(Dao.IDatabaseProjection projection);
	}

	/**
	 * Caches cursor column positions for one projection, so rows can be read by index instead of
	 * by name.
	 */
	public static abstract class BaseIndexes implements IIndexes {

		protected int id;

		protected Dao.IDatabaseProjection projection;

		/**
		 * Every projection column must be accepted by some fillFromCursor in the override chain,
		 * or IllegalArgumentException is thrown.
		 */
		public BaseIndexes(Cursor cursor, Dao.IDatabaseProjection p) {

			this.projection = p;

			// Runs the overridden reset before the subclass constructor body, so columns outside
			// the projection stay at -1. Subclass index fields must have no initializers, which
			// would run after this and overwrite filled values.
			reset();

			String[] indexNames = projection.getProjectionStringArray();

			for (String indexName : indexNames) {

				if (!fillFromCursor(cursor, indexName)) {
					throw new IllegalArgumentException("Undefined column "
							+ indexName + ". Index cannot be created.");
				}
			}
		}

		/**
		 * Returns true when this level handles the name, and subclasses try their own names only
		 * after a false. getColumnIndex gives -1 for a column the cursor lacks, so acceptance does
		 * not prove the column exists.
		 */
		protected boolean fillFromCursor(Cursor c, String indexName) {

			boolean isAccepted = false;

			if (indexName.equals("_id")) {
				this.id = c.getColumnIndex(indexName);
				isAccepted = true;
			}
			return isAccepted;
		}

		public int getId() {
			return id;
		}

		@Override
		public Dao.IDatabaseProjection getProjection() {
			return this.projection;
		}

		public void reset() {
			this.id = -1;
		}

		public void setId(Cursor c) {
			this.id = c.getColumnIndex("_id");
		}

		@Override
		public void setProjection(Dao.IDatabaseProjection p) {
			this.projection = p;
		}
	}
}

/*
 * Holds one recorded change to a media item: the media id, the changed field, a timestamp, and the
 * old and new values, read from columns "media_id", "field_id", "time_stamp", "old_value" and
 * "new_value". A row can be read by column name, either for every column or only for those a
 * projection lists, or through a ModificationIndexes whose column positions are looked up once and
 * reused for each row. The static getters read a single column and are shared by these
 * constructors; the instance getters and setters work on the fields afterwards.
 */
package jp.co.cytenex.traxcore.db.domain;

import android.database.Cursor;

import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.db.dao.ModificationsDao;

/**
 * Modification domain object.
 */
@SuppressWarnings("unused")
public class Modification extends BaseObject {

    private Long mMediaId;
    private String mField;
    private Long mTimeStamp;
    private String mOldValue;
    private String mNewValue;

    /**
     * Default constructor.
     */
    public Modification() {
    }

    /**
     * Create modification from cursor.
     *
     * @param modificationCursor modification cursor
     */
    public Modification(Cursor modificationCursor) {
        // Reads all five columns by name whatever the query selected, so the cursor has to carry
        // each of them.
        super(modificationCursor);
        mMediaId = getMediaId(modificationCursor);
        mField = getField(modificationCursor);
        mTimeStamp = getTimeStamp(modificationCursor);
        mOldValue = getOldValue(modificationCursor);
        mNewValue = getNewValue(modificationCursor);
    }

    /**
     * Create modification from cursor and projection object.
     *
     * @param modificationCursor modification cursor
     * @param projection         cursor columns projection
     */
    public Modification(Cursor modificationCursor, ModificationsDao.ModificationProjection projection) {
        // A null projection leaves every field null, including the id.
        if (projection == null) {
            return;
        }
        // Only columns named in the projection are filled; the others stay null. The id is set
        // only when "_id" is listed, because this constructor does not pass the cursor to the base
        // class.
        String[] projections = projection.getProjectionStringArray();
        for (String p : projections) {
            fillFromProjection(modificationCursor, p);
        }
    }

    /**
     * Create modification from cursor and indexes object.
     *
     * @param modificationCursor modification cursor
     * @param indexes            indexes
     */
    public Modification(Cursor modificationCursor, ModificationIndexes indexes) {
        if (indexes == null) {
            return;
        }
        // The column names come from the same indexes object that holds their positions, so names
        // and positions always match.
        String[] projections = indexes.getProjection().getProjectionStringArray();
        for (String p : projections) {
            fillFromIndexes(modificationCursor, p, indexes);
        }
    }

    /**
     * Create modification by specifying {@link BaseObject} parameters.
     *
     * @param id modification id
     */
    public Modification(Long id) {
        super(id);
    }

    /**
     * Maps one column name to its field and reads it at the cached position. An unknown name is
     * ignored, so extra columns in a projection do no harm.
     */
    private void fillFromIndexes(Cursor c, String projection, ModificationIndexes indexes) {
        if (projection.equals("_id")) {
            mId = getId(c, indexes);
        } else if (projection.equals("media_id")) {
            mMediaId = getMediaId(c, indexes);
        } else if (projection.equals("field_id")) {
            // The "field_id" column fills mField, not an id field.
            mField = getField(c, indexes);
        } else if (projection.equals("time_stamp")) {
            mTimeStamp = getTimeStamp(c, indexes);
        } else if (projection.equals("old_value")) {
            mOldValue = getOldValue(c, indexes);
        } else if (projection.equals("new_value")) {
            mNewValue = getNewValue(c, indexes);
        }
    }

    /**
     * Same mapping as fillFromIndexes, but it looks up the column by name on every call, which
     * costs more when done for many rows.
     */
    private void fillFromProjection(Cursor c, String projection) {
        if (projection.equals("_id")) {
            mId = getId(c);
        } else if (projection.equals("media_id")) {
            mMediaId = getMediaId(c);
        } else if (projection.equals("field_id")) {
            mField = getField(c);
        } else if (projection.equals("time_stamp")) {
            mTimeStamp = getTimeStamp(c);
        } else if (projection.equals("old_value")) {
            mOldValue = getOldValue(c);
        } else if (projection.equals("new_value")) {
            mNewValue = getNewValue(c);
        }
    }

    public static String getField(Cursor c) {
        return getString(c, "field_id");
    }

    public static String getField(Cursor c, ModificationIndexes indexes) {
        return getString(c, indexes.field);
    }

    public static Long getMediaId(Cursor c) {
        return getLong(c, "media_id");
    }

    public static Long getMediaId(Cursor c, ModificationIndexes indexes) {
        return getLong(c, indexes.mediaId);
    }

    public static String getNewValue(Cursor c) {
        return getString(c, "new_value");
    }

    public static String getNewValue(Cursor c, ModificationIndexes indexes) {
        return getString(c, indexes.newValue);
    }

    public static String getOldValue(Cursor c) {
        return getString(c, "old_value");
    }

    public static String getOldValue(Cursor c, ModificationIndexes indexes) {
        return getString(c, indexes.oldValue);
    }

    public static Long getTimeStamp(Cursor c) {
        return getLong(c, "time_stamp");
    }

    public static Long getTimeStamp(Cursor c, ModificationIndexes indexes) {
        return getLong(c, indexes.timeStamp);
    }

    public String getField() {
        return mField;
    }

    public Long getMediaId() {
        return mMediaId;
    }

    public String getNewValue() {
        return mNewValue;
    }

    public String getOldValue() {
        return mOldValue;
    }

    public Long getTimeStamp() {
        return mTimeStamp;
    }

    public void setField(String field) {
        mField = field;
    }

    public void setMediaId(Long mediaId) {
        mMediaId = mediaId;
    }

    public void setNewValue(String newValue) {
        mNewValue = newValue;
    }

    public void setOldValue(String oldValue) {
        mOldValue = oldValue;
    }

    public void setTimeStamp(Long timeStamp) {
        mTimeStamp = timeStamp;
    }

    @Override
    public String toString() {
        // Example: media 5, field "title", time 100, "a" changed to "b" gives "5-title(100):a->b";
        // null fields print as "null".
        return mMediaId + "-" + mField + "(" + mTimeStamp + "):" + mOldValue + "->" + mNewValue;
    }

    /**
     * Modifications indexes for cursor manipulation.
     */
    public static class ModificationIndexes extends BaseIndexes {
        public int mediaId;
        public int field;
        public int timeStamp;
        public int oldValue;
        public int newValue;

        public ModificationIndexes(Cursor cursor, Dao.IDatabaseProjection projection) {
            super(cursor, projection);
        }

        @Override
        protected boolean fillFromCursor(Cursor c, String s) {
            // The base class gets the first chance at each column name; true means the name was
            // claimed, either by the base or here.
            if (super.fillFromCursor(c, s)) {
                return true;
            }
            if (s.equals("media_id")) {
                // getColumnIndex gives -1 when the cursor has no such column.
                mediaId = c.getColumnIndex(s);
            } else if (s.equals("field_id")) {
                field = c.getColumnIndex(s);
            } else if (s.equals("time_stamp")) {
                timeStamp = c.getColumnIndex(s);
            } else if (s.equals("old_value")) {
                oldValue = c.getColumnIndex(s);
            } else if (s.equals("new_value")) {
                newValue = c.getColumnIndex(s);
            } else {
                // False tells the caller that no field of this class matches the name.
                return false;
            }
            return true;
        }

        @Override
        public void reset() {
            super.reset();
            // Every position goes back to -1, the same value getColumnIndex uses for a missing
            // column.
            mediaId = -1;
            field = -1;
            timeStamp = -1;
            oldValue = -1;
            newValue = -1;
        }
    }
}

/*
 * Writes per-field change history for media rows into the modifications table, and updates rows
 * there. insert walks the keys of the values about to be written, reads the value now stored
 * through MediaDao, and passes old and new to one of two storeModification overloads, so it must
 * run before the media row changes. Integer fields are logged as numbers with -1 for null, title
 * and album as text with an empty string for null, and last_time_played as UTC date strings. Pairs
 * that are equal or both null are skipped, and each record gets a timestamp in seconds.
 */
package jp.co.cytenex.traxcore.db.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

import jp.co.cytenex.traxcore.DateUtils;
import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.Utils;
import jp.co.cytenex.traxcore.db.dao.MediaDao;

public class ModificationProvider extends Provider {

    public static final Logger log = new Logger(ModificationProvider.class.getSimpleName(), true);

    public static void insert(
        final SQLiteDatabase db, final long mediaId, final ContentValues mediaValues) {

        log.d("Insert modification for media: " + mediaId);

        // ContentValues.keySet exists only from API level 11, so older devices go through
        // Utils.keySet. Keys other than the fields named below are ignored.
        for (String field :
            Utils.isApiLevelGreaterThanGingerbread() ?
                mediaValues.keySet(): Utils.keySet(mediaValues)) {

            if ("rating".equals(field)
                || "bookmark".equals(field)
                || "playcount".equals(field)
                || "year".equals(field)
                || "type".equals(field)) {
                // Need only like integers.

                Long oldValue = MediaDao.getLong(db, mediaId, field);
                Long newValue = mediaValues.getAsLong(field);
                // For example, playcount stored as 3 and set to 4 logs 3 to 4; a new value of null
                // is logged as -1.
                storeModification(db, mediaId, field, oldValue, newValue);

            } else if ("last_time_played".equals(field)) {
                // Stored in seconds, saved as UTC date strings.

                final Long oldValue = MediaDao.getLong(db, mediaId, field);
                String oldString;
                String newString;

                // A null new time is skipped entirely, unlike the integer fields, which would log
                // it as -1.
                if (mediaValues.getAsLong(field) == null) {
                    continue;
                }

                if (oldValue == null) {
                    oldString = "";
                } else {
                    // Seconds become milliseconds for Date, e.g. 60 becomes 60000 ms, one minute
                    // after the epoch; a missing old time is logged as an empty string.
                    oldString = DateUtils.getUtcDateAsString(
                            new Date(oldValue * 1000L));
                }
                newString = DateUtils.getUtcDateAsString(
                        new Date(mediaValues.getAsLong(field) * 1000L));
                storeModification(db, mediaId, field, oldString, newString);

            }else if ("title".equals(field)
                || "album".equals(field)) {
                // Need only like string.

                String oldValue = MediaDao.getString(db, mediaId, field);
                String newValue = mediaValues.getAsString(field);
                // Text fields compare with equals, so any difference, including letter case, is
                // recorded.
                storeModification(db, mediaId, field, oldValue, newValue);
            }
        }
    }

    /**
     * Integer variant: nothing is written when both values are equal or both null.
     */
    public static void storeModification(
        final SQLiteDatabase db, final long mediaId, final String field,
        Long oldValue, Long newValue) {

        log.d("Store long modification");

        if ((oldValue != null && newValue != null && oldValue.equals(newValue))
            || (oldValue == null && newValue == null)) {

            log.d(field + " same values return");
            return;
        }
        log.d(
                field + "  oldValue:" + oldValue + " newValue:" + newValue);


        ContentValues modificationValues = new ContentValues();
        if (oldValue == null) {
            // Null is replaced only after the equality check, so old null and new -1 still yields
            // a record from -1 to -1.
            oldValue = -1l;
            log.w(
                    "Old value not set in DB. Using default -1.");
        }
        if (newValue == null) {
            newValue = -1l;
            log.w(
                    "New value not set in DB. Using default -1");
        }
        modificationValues.put("media_id", mediaId);
        modificationValues.put("field_id", field);
        modificationValues.put("old_value", oldValue);
        modificationValues.put("new_value", newValue);
        // Timestamp in whole seconds, e.g. 1500 ms of epoch time gives 1.
        modificationValues.put(
            "time_stamp",
            System.currentTimeMillis() / 1000L);

        db.insert(
            "modifications",
            "media_id", modificationValues);
    }

    /**
     * Text variant of the same rule; nulls become empty strings only after the equality check, so
     * null against an empty string still writes a record of two empty strings.
     */
    public static void storeModification(
        final SQLiteDatabase db, final long mediaId, final String field,
        final String oldValue, final String newValue) {

        log.d("Store string modification");

        if ((oldValue != null && newValue != null && oldValue.equals(newValue))
            || (oldValue == null && newValue == null)) {

            log.d(field + " same values return");
            return;
        }
        log.d(
                field + "  oldValue:" + oldValue + " newValue:" + newValue);

        ContentValues modificationValues = new ContentValues();
        String defaultValue;
        String modifiedOldValue = oldValue;
        String modifiedNewValue = newValue;
        if (modifiedOldValue == null) {
            defaultValue = new String("");
            modifiedOldValue = defaultValue;
            log.w("Old value not set in DB. Using default - empty string.");
        }
        if (modifiedNewValue == null) {
            defaultValue = new String("");
            modifiedNewValue = defaultValue;
            log.w(
                    "New value not set in DB. Using default - empty string.");
        }
        modificationValues.put("media_id", mediaId);
        modificationValues.put("field_id", field);
        modificationValues.put("old_value", modifiedOldValue);
        modificationValues.put("new_value", modifiedNewValue);
        modificationValues.put(
            "time_stamp",
            System.currentTimeMillis() / 1000L);

        db.insert(
            "modifications",
            "media_id", modificationValues);
    }

    /**
     * Updates one modification by id; the id is a long, so the concatenated where clause holds
     * only a number.
     */
    public static int update(final Context context, final SQLiteDatabase db, long id, final ContentValues values) {

        return db.update(
                "modifications",
                values,
                "_id=" + id,
                null);
    }

    /**
     * Updates every modification matching the where clause and returns the affected row count.
     */
    public static int update(
        final Context context, final SQLiteDatabase db, final String where,
        final String[] whereArgs, final ContentValues values) {

        return db.update(
            "modifications", values, where, whereArgs);
    }
}

/*
 * Captures one row of a sync change log as read-only values: the operation applied, the item guid
 * and field it touched, the new value and a timestamp. The constructor reads all five by column
 * name, and none of them changes afterwards. The nested enums turn stored integer codes into
 * constants and fall back to UNKNOWN for any code that matches no constant.
 */
package jp.co.cytenex.traxcore.db.domain;

import android.database.Cursor;

import jp.co.cytenex.traxcore.DateUtils;
import jp.co.cytenex.traxcore.db.SqlHelper;

public class SyncOperation extends BaseObject {

    private final Operation     mOperation;
    private final String        mNewValue;
    private final String        mGuid;
    private final Double        mTimeStamp;
    private final String        mField;

    public SyncOperation(Cursor c) {
        mOperation = getOperation(c);
        mNewValue = getNewValue(c);
        mGuid = getGuid(c);
        mTimeStamp = getTimeStamp(c);
        mField = getField(c);
    }

    public static String getField(Cursor cursor) {
        return getString(cursor, "item_type");
    }

    public static String getGuid(Cursor cursor) {
        return getString(cursor, "item_guid");
    }

    public static String getNewValue(Cursor cursor) {
        return getString(cursor, "new_value");
    }

    public static Operation getOperation(Cursor cursor) {
        // A stored code outside 1 to 3 becomes UNKNOWN, whose code is its ordinal, 0.
        return Operation.get(getInt(cursor, "operation_type"));
    }

    public static Double getTimeStamp(Cursor cursor) {
        return getDouble(cursor, "timestamp");
    }

    public String getField() {
        return mField;
    }

    public String getGuid() {
        return mGuid;
    }

    public String getNewValue() {
        return mNewValue;
    }

    public Operation getOperation() {
        return mOperation;
    }

    public Double getTimeStamp() {
        return mTimeStamp;
    }

    @Override
    public String toString() {
        // A null timestamp is formatted as second 0 in the date part, while the bracketed part
        // shows the value as passed through SqlHelper.toReal.
        return new StringBuilder()
            .append(mGuid).append("-").append(mField)
            .append(":").append(mOperation.name())
            .append("(").append(DateUtils.secondsToUtcDateString(null==mTimeStamp?0:mTimeStamp.longValue()))
            .append(" [").append(SqlHelper.toReal(mTimeStamp)).append("])")
            .append("->").append(mNewValue).toString();
    }

    public enum Field {
        GUID,
        TITLE,
        ALBUM,
        ALBUM_ART,
        ARTISTS,
        GENRES, 
        COMPOSERS,
        UNKNOWN;

        /**
         * Field initializers run before the enum constructor body, so each constant starts with
         * its ordinal and the int constructor would then replace it. No Field constant passes a
         * code, so the codes run from 0 for GUID to 7 for UNKNOWN.
         */
        private int mCode = ordinal();

        Field() {
        }

        Field(int code) {
            mCode = code;
        }

        /**
         * Linear scan over the constants: get(3) returns ALBUM_ART, and a code matching no
         * constant returns UNKNOWN.
         */
        public static Field get(int code) {
            for (Field f : Field.values()) {
                if (f.getCode() == code) {
                    return f;
                }
            }
            return Field.UNKNOWN;
        }

        public int getCode() {
            return mCode;
        }
    }

    public enum Operation {
        UNKNOWN,
        /**
         * These explicit codes equal the ordinals, so UNKNOWN is 0 and INSERT, UPDATE and DELETE
         * are 1, 2 and 3.
         */
        INSERT(1),
        UPDATE(2),
        DELETE(3);

        private int mCode = ordinal();

        Operation() {
        }

        Operation(int code) {
            mCode = code;
        }

        /**
         * For example, get(2) returns UPDATE and get(9) returns UNKNOWN.
         */
        public static Operation get(int code) {
            for (Operation f : Operation.values()) {
                if (f.getCode() == code) {
                    return f;
                }
            }
            return Operation.UNKNOWN;
        }

        public int getCode() {
            return mCode;
        }
    }

    /**
     * MEDIA and PLAYLIST keep their ordinals 0 and 1 as codes, and UNKNOWN is 2.
     */
    public enum Table {
        MEDIA,
        PLAYLIST,
        UNKNOWN;

        private int mCode = ordinal();

        Table() {
        }

        Table(int code) {
            mCode = code;
        }

        public static Table get(int code) {
            for (Table f : Table.values()) {
                if (f.getCode() == code) {
                    return f;
                }
            }
            return Table.UNKNOWN;
        }

        public int getCode() {
            return mCode;
        }
    }
}

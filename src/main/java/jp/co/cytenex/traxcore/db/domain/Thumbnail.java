/*
 * Represents one thumbnail record and moves it between three forms: a cursor row, a ThumbnailMs
 * source object, and ContentValues for writing. ThumbnailIndexes resolves the column positions, so
 * a caller reading many rows can resolve them once and pass the same instance to each Thumbnail.
 * fill copies from ThumbnailMs, storing that object's id as msId and passing its path through
 * DbUtils.removeStorageFromPath. FAILED is a marker string stored in data and detected by
 * isFailed.
 */
package jp.co.cytenex.traxcore.db.domain;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.domain.ms.ThumbnailMs;

public class Thumbnail extends BaseObject {
    /**
     * Kept in data in place of a path; isFailed compares data against this same text.
     */
    public static final String FAILED = "***FAILED***";

    public static class ThumbnailColumnNames {
        public static final String _ID = "_id";
        public static final String _MS_ID = "_MS_ID";
        public static final String DATA = "_data";
        public static final String VIDEO_ID = "video_id";
        public static final String KIND = "kind";
        public static final String WIDTH = "width";
        public static final String HEIGHT = "height";
    }

    /**
     * Each position comes from Cursor.getColumnIndex, so a column missing from the cursor is
     * recorded as -1. The constructor overwrites the -1 initial values.
     */
    public static class ThumbnailIndexes {
        public int id = -1;
        public int data = -1;
        public int videoId = -1;
        public int msId = -1;
        public int kind = -1;
        public int width = -1;
        public int height = -1;

        public ThumbnailIndexes(Cursor cursor) {
            id = getId(cursor);
            data = getData(cursor);
            videoId = getVideoId(cursor);
            msId = getMsId(cursor);
            kind = getKind(cursor);
            width = getWidth(cursor);
            height = getHeight(cursor);
        }

        private int getId(Cursor cursor) {
            return cursor.getColumnIndex(ThumbnailColumnNames._ID);
        }

        private int getKind(Cursor cursor) {
            return cursor.getColumnIndex(ThumbnailColumnNames.KIND);
        }

        private int getMsId(Cursor cursor) {
            return cursor.getColumnIndex(ThumbnailColumnNames._MS_ID);
        }

        private int getVideoId(Cursor cursor) {
            return cursor.getColumnIndex(ThumbnailColumnNames.VIDEO_ID);
        }

        public int getData(Cursor cursor) {
            return cursor.getColumnIndex(ThumbnailColumnNames.DATA);
        }

        public int getHeight(Cursor cursor) {
            return cursor.getColumnIndex(ThumbnailColumnNames.HEIGHT);
        }

        public int getWidth(Cursor cursor) {
            return cursor.getColumnIndex(ThumbnailColumnNames.WIDTH);
        }
    }

    private int height;
    private String data;
    private long msId;
    private int kind;
    private long videoId;
    private int width;

    /**
     * Every field stays zero or null until fill or the setters run.
     */
    public Thumbnail() {

    }

    /**
     * Resolves the column positions again on every call; when reading many rows from one cursor,
     * build one ThumbnailIndexes and use the two-argument constructor.
     */
    public Thumbnail(Cursor cursor) {
        init(cursor, new ThumbnailIndexes(cursor));
    }

    public Thumbnail(Cursor cursor, ThumbnailIndexes indexes) {
        init(cursor, indexes);
    }

    private String getData(Cursor cursor, ThumbnailIndexes indexes) {
        return getString(cursor, indexes.data);
    }

    private int getHeight(Cursor cursor, ThumbnailIndexes indexes) {
        return getInt(cursor, indexes.height);
    }

    private long getId(Cursor cursor, ThumbnailIndexes indexes) {
        return getLong(cursor, indexes.id);
    }

    private int getKind(Cursor cursor, ThumbnailIndexes indexes) {
        return getInt(cursor, indexes.kind);
    }

    private long getMsId(Cursor cursor, ThumbnailIndexes indexes) {
        return getLong(cursor, indexes.msId);
    }

    private long getVideoId(Cursor cursor, ThumbnailIndexes indexes) {
        return getLong(cursor, indexes.videoId);
    }

    private int getWidth(Cursor cursor, ThumbnailIndexes indexes) {
        return getInt(cursor, indexes.width);
    }

    /**
     * Reads only the row the cursor is positioned on. _id goes into mId, while the _MS_ID column
     * fills msId.
     */
    private void init(Cursor cursor, ThumbnailIndexes indexes) {
        mId = getId(cursor, indexes);
        data = getData(cursor, indexes);
        videoId = getVideoId(cursor, indexes);
        kind = getKind(cursor, indexes);
        width = getWidth(cursor, indexes);
        height = getHeight(cursor, indexes);
        msId = getMsId(cursor, indexes);
    }

    public void fill(ThumbnailMs thumbnailMs) {
        // ThumbnailMs's own id becomes msId here, and mId is left unchanged.
        setData(DbUtils.removeStorageFromPath(thumbnailMs.getData()));
        setVideoId(thumbnailMs.getVideoId());
        setMsId(thumbnailMs.getId());
        setKind(thumbnailMs.getKind());
        setWidth(thumbnailMs.getWidth());
        setHeight(thumbnailMs.getHeight());
    }

    public String getData() {
        return data;
    }

    public int getHeight() {
        return height;
    }

    public int getKind() {
        return kind;
    }

    public long getMsId() {
        return msId;
    }

    public long getVideoId() {
        return videoId;
    }

    public int getWidth() {
        return width;
    }

    public boolean isFailed() {
        // A null data counts as not failed; any other value must equal the marker exactly.
        return data == null ? false : data.equals("***FAILED***");
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setMsId(long msId) {
        this.msId = msId;
    }

    public void setVideoId(long id) {
        this.videoId = id;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public ContentValues toContentValues() {
        // _id is not written; the values hold only msId, data, height, width, kind and video id.
        ContentValues cv = new ContentValues();
        cv.put(ThumbnailColumnNames._MS_ID, msId);
        cv.put(ThumbnailColumnNames.DATA, data);
        cv.put(ThumbnailColumnNames.HEIGHT, height);
        cv.put(ThumbnailColumnNames.WIDTH, width);
        cv.put(ThumbnailColumnNames.KIND, kind);
        cv.put(ThumbnailColumnNames.VIDEO_ID, videoId);
        return cv;
    }

    @Override
    public String toString() {
        // HashMap keeps no fixed key order, so the order of entries in the joined string is not
        // guaranteed.
        Map<String, Object> values = new HashMap<String, Object>();
        values.put(ThumbnailColumnNames._ID, mId);
        values.put(ThumbnailColumnNames.DATA, data);
        values.put(ThumbnailColumnNames.VIDEO_ID, videoId);
        values.put(ThumbnailColumnNames.KIND, kind);
        values.put(ThumbnailColumnNames.WIDTH, width);
        values.put(ThumbnailColumnNames.HEIGHT, height);
        return DbUtils.joinToString(values);
    }
}

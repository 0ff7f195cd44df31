/*
 * Holds one row of a thumbnail table read from a cursor: id, file path, video id, kind, width and
 * height. ThumbnailMsIndexes looks up every column position once with getColumnIndex. init then
 * reads the current row through those positions into plain fields, after which the getters and
 * toString no longer touch the cursor. Passing an existing indexes object lets many rows share one
 * lookup.
 */
package jp.co.cytenex.traxcore.db.domain.ms;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.domain.BaseObject;

public class ThumbnailMs extends BaseObject {
    private String data;
    private long videoId;
    private int kind, width, height;

    /**
     * Resolves column positions afresh for this one cursor; the other constructor avoids repeating
     * the lookup when reading many rows.
     */
    public ThumbnailMs(Cursor cursor) {
        init(cursor, new ThumbnailMsIndexes(cursor));
    }

    /**
     * indexes must come from a cursor with the same columns, or the stored positions point at the
     * wrong data.
     */
    public ThumbnailMs(Cursor cursor, ThumbnailMsIndexes indexes) {
        init(cursor, indexes);
    }

    private String getData(Cursor cursor, ThumbnailMsIndexes indexes) {
        return getString(cursor, indexes.data);
    }

    private int getHeight(Cursor cursor, ThumbnailMsIndexes indexes) {
        return getInt(cursor, indexes.height);
    }

    private long getId(Cursor cursor, ThumbnailMsIndexes indexes) {
        return getLong(cursor, indexes.id);
    }

    private int getKind(Cursor cursor, ThumbnailMsIndexes indexes) {
        return getInt(cursor, indexes.kind);
    }

    private long getVideoId(Cursor cursor, ThumbnailMsIndexes indexes) {
        return getLong(cursor, indexes.videoId);
    }

    private int getWidth(Cursor cursor, ThumbnailMsIndexes indexes) {
        return getInt(cursor, indexes.width);
    }

    /**
     * Reads the cursor's current row, so the cursor must already be positioned on one; mId is the
     * field inherited from BaseObject.
     */
    private void init(Cursor cursor, ThumbnailMsIndexes indexes) {
        mId = getId(cursor, indexes);
        data = getData(cursor, indexes);
        videoId = getVideoId(cursor, indexes);
        kind = getKind(cursor, indexes);
        width = getWidth(cursor, indexes);
        height = getHeight(cursor, indexes);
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

    public long getVideoId() {
        return videoId;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public String toString() {
        // Keys are the column names, so the output carries the same labels as the table; a HashMap
        // keeps no fixed key order.
        Map<String, Object> map = new HashMap<>();
        map.put(ThumbnailMsColumnNames._ID, mId);
        map.put(ThumbnailMsColumnNames.DATA, data);
        map.put(ThumbnailMsColumnNames.VIDEO_ID, videoId);
        map.put(ThumbnailMsColumnNames.KIND, kind);
        map.put(ThumbnailMsColumnNames.WIDTH, width);
        map.put(ThumbnailMsColumnNames.HEIGHT, height);

        return DbUtils.joinToString(map);
    }

    public static class ThumbnailMsColumnNames {
        public static final String DATA = "_data";
        public static final String HEIGHT = "height";
        public static final String KIND = "kind";
        public static final String VIDEO_ID = "video_id";
        public static final String WIDTH = "width";
        public static final String _ID = "_id";
    }

    public static class ThumbnailMsIndexes {
        /**
         * Each position starts at -1, the value getColumnIndex returns for a column the cursor
         * lacks, and the constructor overwrites all six.
         */
        public int
                id = -1,
                data = -1,
                videoId = -1,
                kind = -1,
                width = -1,
                height = -1;
        
        /**
         * Positions are fixed for the life of a cursor, so this single lookup serves every row
         * read through it.
         */
        public ThumbnailMsIndexes(Cursor cursor) {
            id = getId(cursor);
            data = getData(cursor);
            videoId = getVideoId(cursor);
            kind = getKind(cursor);
            width = getWidth(cursor);
            height = getHeight(cursor);
        }

        /**
         * Each helper is one getColumnIndex call with the matching ThumbnailMsColumnNames
         * constant; data, height and width are public so outside code can resolve those three on
         * their own.
         */
        private int getId(Cursor cursor) {
            return cursor.getColumnIndex(ThumbnailMsColumnNames._ID);
        }

        private int getKind(Cursor cursor) {
            return cursor.getColumnIndex(ThumbnailMsColumnNames.KIND);
        }

        private int getVideoId(Cursor cursor) {
            return cursor.getColumnIndex(ThumbnailMsColumnNames.VIDEO_ID);
        }

        public int getData(Cursor cursor) {
            return cursor.getColumnIndex(ThumbnailMsColumnNames.DATA);
        }

        public int getHeight(Cursor cursor) {
            return cursor.getColumnIndex(ThumbnailMsColumnNames.HEIGHT);
        }

        public int getWidth(Cursor cursor) {
            return cursor.getColumnIndex(ThumbnailMsColumnNames.WIDTH);
        }
    }
}

/*
 * Builds one playlist entry from a query row by combining the Media fields with the playlist
 * columns: play order, owning playlist id, referenced item id and item type. Columns are read
 * either by name, which looks each one up on every call, or through a PlaylistItemsIndexes whose
 * positions were resolved once from a cursor and can be reused row after row. The index path walks
 * the merged projection's field names, keeps the four playlist columns here and hands every other
 * name to Media. Count never comes from the cursor; a caller passes it in or sets it afterwards.
 */
package jp.co.cytenex.traxcore.db.domain;

import android.database.Cursor;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.db.dao.MediaDao;
import jp.co.cytenex.traxcore.db.dao.PlaylistItemsDao;

public class PlaylistItem extends Media {
    private final Logger log = new Logger(PlaylistItem.class.getSimpleName(), true);
    private int playOrder;
    private long playlistId;
    private long itemId;
    private int itemType;
    /**
     * Not read from any column; stays 0 unless supplied through the three-argument constructor or
     * setCount.
     */
    private long count;

    /**
     * Media's cursor constructor runs first, then each of the four playlist columns is looked up
     * by name on the current row.
     */
    public PlaylistItem(Cursor cursor) {
        super(cursor);
        playOrder = getPlayOrder(cursor);
        playlistId = getPlaylistId(cursor);
        itemId = getItemId(cursor);
        itemType = getItemType(cursor);
    }

    /**
     * When indexes is null, initialize returns at once and every field keeps its default.
     */
    public PlaylistItem(Cursor cursor, PlaylistItemsIndexes indexes) {
        initialize(cursor, indexes);
    }

    public PlaylistItem(Cursor cursor, PlaylistItemsIndexes indexes, long count) {
        initialize(cursor, indexes, count);
    }

    /**
     * Name-based step used by initialize(Cursor, PlaylistItemsProjection). Names other than the
     * four playlist columns are ignored here because that initialize fills the Media fields in a
     * separate super call afterwards.
     */
    private void fillFromCursor(Cursor cursor, String fieldName) {
        if (fieldName.equals("item_id")) {
            itemId = getItemId(cursor);
        } else if (fieldName.equals("play_order")) {
            playOrder = getPlayOrder(cursor);
        } else if (fieldName.equals("playlist_id")) {
            playlistId = getPlaylistId(cursor);
        } else if (fieldName.equals("item_type")) {
            itemType = getItemType(cursor);
        }
    }

    /**
     * Routes one projected name: the four playlist columns are read at their resolved index, and
     * any other name goes to Media, so one pass over the merged projection fills both layers.
     */
    private void fillFromIndexes(Cursor cursor, String fieldName, PlaylistItemsIndexes indexes) {
        if (fieldName.equals("item_id")) {
            itemId = getItemId(cursor, indexes);
        } else if (fieldName.equals("play_order")) {
            playOrder = getPlayOrder(cursor, indexes);
        } else if (fieldName.equals("playlist_id")) {
            playlistId = getPlaylistId(cursor, indexes);
        } else if (fieldName.equals("item_type")) {
            itemType = getItemType(cursor, indexes);
        } else {
            super.fillFromIndexes(cursor, fieldName, indexes);
        }
    }

    /**
     * Count is assigned on every call before the branch, so it is stored even when the name
     * matches nothing; with an empty merged projection the loop never runs and count stays 0.
     */
    private void fillFromIndexes(Cursor cursor, String fieldName, PlaylistItemsIndexes indexes, long count) {
        // fill count first
        this.count = count;
        if (fieldName.equals("item_id")) {
            itemId = getItemId(cursor, indexes);
        } else if (fieldName.equals("play_order")) {
            playOrder = getPlayOrder(cursor, indexes);
        } else if (fieldName.equals("playlist_id")) {
            playlistId = getPlaylistId(cursor, indexes);
        } else if (fieldName.equals("item_type")) {
            itemType = getItemType(cursor, indexes);
        } else {
            super.fillFromIndexes(cursor, fieldName, indexes);
        }
    }

    /**
     * The overloads taking PlaylistItemsIndexes read positions resolved once for the cursor
     * instead of looking the name up again.
     */
    public static Long getItemId(Cursor cursor) {
        return getLong(cursor, "item_id");
    }

    public static Long getItemId(Cursor cursor, PlaylistItemsIndexes indexes) {
        return getLong(cursor, indexes.itemId);
    }

    public static Integer getItemType(Cursor cursor) {
        return getInt(cursor, "item_type");
    }

    public static Integer getItemType(Cursor cursor, PlaylistItemsIndexes indexes) {
        return getInt(cursor, indexes.itemType);
    }

    public static Integer getPlayOrder(Cursor cursor) {
        return getInt(cursor, "play_order");
    }

    public static Integer getPlayOrder(Cursor cursor, PlaylistItemsIndexes indexes) {
        return getInt(cursor, indexes.playOrder);
    }

    public static Long getPlaylistId(Cursor cursor) {
        return getLong(cursor, "playlist_id");
    }

    public static Long getPlaylistId(Cursor cursor, PlaylistItemsIndexes indexes) {
        return getLong(cursor, indexes.playlistId);
    }

    public long getCount() {
        return count;
    }

    public long getItemId() {
        return itemId;
    }

    public Integer getItemType() {
        return itemType;
    }

    /**
     * Reports itemId, the id of the item this entry refers to, so anything keyed on this
     * identifier gets the referenced item.
     */
    @Override
    public Long getItemUriIdentifier() {
        return itemId;
    }

    public Integer getPlayOrder() {
        return playOrder;
    }

    public Long getPlaylistId() {
        return playlistId;
    }

    /**
     * A null projection leaves every field untouched. Playlist columns are read by name first,
     * then Media fills its part from the projection's media subset.
     */
    public void initialize(Cursor cursor, PlaylistItemsDao.PlaylistItemsProjection projection) {
        if (projection == null) {
            return;
        }
        for (String fieldName : projection.getProjectionStringArray()) {
            fillFromCursor(cursor, fieldName);
        }
        super.initialize(cursor, projection.getMediaProjection());
    }

    /**
     * The projection held by indexes must implement Dao.IMergedDatabaseProjection, or the cast
     * throws ClassCastException; its merged names cover both playlist and media columns.
     */
    public void initialize(Cursor cursor, PlaylistItemsIndexes indexes) {
        if (indexes == null) {
            return;
        }
        for (String fieldName : ((Dao.IMergedDatabaseProjection) indexes.getProjection())
                .getMergedProjectionStringArray()) {
            fillFromIndexes(cursor, fieldName, indexes);
        }
    }

    public void initialize(Cursor cursor, PlaylistItemsIndexes indexes, long count) {
        if (indexes == null) {
            return;
        }
        for (String fieldName : ((Dao.IMergedDatabaseProjection) indexes.getProjection())
                .getMergedProjectionStringArray()) {
            fillFromIndexes(cursor, fieldName, indexes, count);
        }
    }

    public void setCount(long count) {
        this.count = count;
    }

    @Override
    public String toString() {
        return super.toString() + ", order: " + playOrder +
                ", playlist: " + playlistId;
    }

    /**
     * Adds the four playlist column positions to those kept by MediaIndexes; resolve once per
     * cursor and reuse for every row.
     */
    public static class PlaylistItemsIndexes extends MediaIndexes {
        public int playOrder;
        public int playlistId;
        public int itemId;
        public int itemType;

        /**
         * @param cursor    - cursor to get indexes
         * @param projection - media projection subset
         */
        public PlaylistItemsIndexes(Cursor cursor, MediaDao.MediaProjection projection) {
            // Resolves only the media subset; this constructor looks up none of the four playlist
            // positions.
            super(cursor, projection);
        }

        /**
         * @param cursor          - cursor to get indexes
         * @param projection - projection subset
         */
        public PlaylistItemsIndexes(Cursor cursor, PlaylistItemsDao.PlaylistItemsProjection projection) {
            // The superclass resolves the media positions, the full playlist projection is stored
            // so initialize can later read its merged name list, and then the playlist-specific
            // names are resolved here.
            super(cursor, projection.getMediaProjection());
            setProjection(projection);
            for (String fieldName : projection.getProjectionStringArray()) {
                fillFromCursor(cursor, fieldName);
            }
        }

        /**
         * Returns true when MediaIndexes handled the name or it is one of the four playlist
         * columns, false otherwise. Cursor.getColumnIndex gives -1 for a name the cursor lacks, so
         * a missing column is recorded as -1 rather than rejected.
         */
        @Override
        protected boolean fillFromCursor(Cursor cursor, String fieldName) {
            if (super.fillFromCursor(cursor, fieldName)) {
                return true;
            }
            if (fieldName.equals("playlist_id")) {
                playlistId = cursor.getColumnIndex(fieldName);
            } else if (fieldName.equals("play_order")) {
                playOrder = cursor.getColumnIndex(fieldName);
            } else if (fieldName.equals("item_id")) {
                itemId = cursor.getColumnIndex(fieldName);
            } else if (fieldName.equals("item_type")) {
                itemType = cursor.getColumnIndex(fieldName);
            } else {
                return false;
            }
            return true;
        }

        /**
         * -1 marks a column as unresolved, the same value getColumnIndex returns for a missing
         * column.
         */
        @Override
        public void reset() {
            super.reset();
            playOrder = -1;
            playlistId = -1;
            itemId = -1;
            itemType = -1;
        }
    }
}
